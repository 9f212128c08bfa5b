/*
 * Drives voucher generation end to end. Setup creates a "Pagi" profile on a fresh MikrotikStandIn,
 * logs the app into it, and fills the generate form with shop name, code prefix, price and a 3h
 * uptime limit, leaving only the quantity to each test. The tests then read back what the router
 * stored, the PDF handed to the share sheet, the voucher states the ledger saved, and the used
 * status shown after refreshing the list.
 */
package id.hotspot.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.apache.pdfbox.Loader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoucherJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var router: MikrotikStandIn

    @Before fun openGenerateForm() {
        router = MikrotikStandIn(0, "Kantor", "admin", "secret")
        RouterApi(RouterConfig("127.0.0.1", router.port(), "admin", "secret")).use { it.command("/ip/hotspot/user/profile/add", "=name=Pagi") }
        rule.enterWorkspace()
        rule.loginRouter(router)
        rule.waitText("Login berhasil")
        rule.click("Menu utama")
        rule.click("Generate Voucher")
        rule.click("Pagi")
        rule.type("Nama toko", "Toko Budi")
        rule.type("Awalan kode", "WA")
        rule.type("Harga Rp", "5000")
        rule.type("Limit uptime", "3h")
    }

    @After fun stopRouter() = router.close()

    private fun generate(quantity: Int) {
        rule.type("Jumlah voucher", quantity.toString())
        rule.click("Generate")
    }

    @Test fun vouchersAreMadeOnTheRouterAndPrintedAsAnA4Pdf() {
        rule.type("Jumlah voucher", "20")
        // The page count is shown before generating, and PDFBox later confirms that the shared PDF
        // for these 20 codes really has 2 pages.
        rule.onNodeWithText("2 halaman A4").assertExists()
        rule.click("Generate")
        rule.waitText("Voucher berhasil dibuat di MikroTik", substring = true)
        rule.onNodeWithText("Kode dibuat (20)", substring = true).assertExists()
        val users = router.users()
        assertEquals(20, users.size)
        assertTrue(users.all { it["profile"] == "Pagi" && it["limit-uptime"] == "3h" && it["comment"] == "Hotspot.id Toko Budi" && it["name"]!!.startsWith("WA") })

        rule.click("Bagikan PDF")
        // The share finishes asynchronously, so the test waits up to 20 seconds for an activity
        // start. The started intent carries the actual send intent in EXTRA_INTENT.
        rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The PDF must come through the app's FileProvider authority with read permission granted,
        // and reading it through the content resolver shows the URI really resolves.
        assertEquals("content://id.hotspot.app.fileprovider", "${uri.scheme}://${uri.authority}")
        val pdf = rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals("%PDF", String(pdf, 0, 4))
        Loader.loadPDF(pdf).use { assertEquals(2, it.numberOfPages) }
    }

    @Test fun quantityOutsideOneToFiveHundredIsRefused() {
        for (quantity in listOf("0", "501")) {
            rule.type("Jumlah voucher", quantity)
            rule.onNodeWithText("Jumlah voucher 1–500").assertExists()
            rule.onNodeWithText("Generate").assertIsNotEnabled()
        }
    }

    @Test fun aRouterFailurePartWayKeepsTheCodesThatWereMade() {
        // With two adds allowed, the third add is trapped. The run must stop there rather than
        // skip ahead: the two users made stay on the router, and the ledger keeps all five codes,
        // the two made as created and the rest as pending.
        router.failUserAddAfter(2)
        generate(5)
        rule.waitText("Proses berhenti: failure: router could not save the user", substring = true)
        rule.onNodeWithText("Kode dibuat (2)", substring = true).assertExists()
        assertEquals(2, router.users().size)
        val records = VoucherLedger.load(rule.activity, "budi@example.com").load()
        assertEquals(listOf("created", "created", "pending", "pending", "pending"), records.map { it.state })
    }

    @Test fun voucherListShowsAVoucherAsUsedAfterACustomerLogsIn() {
        generate(1)
        rule.waitText("Voucher berhasil dibuat di MikroTik", substring = true)
        val code = router.users().single()["name"]!!
        assertTrue(router.customerLogin(code, code, 90))
        rule.click("Menu utama")
        rule.click("Daftar Voucher")
        // The list shows the stored state until Perbarui is pressed, and only then does the
        // non-zero uptime mark the voucher as used.
        rule.onNodeWithText("Status: created · Belum dipakai").assertExists()
        rule.click("Perbarui")
        rule.waitText("Status: created · Terpakai")
        rule.onNodeWithText(code).assertExists()
    }
}
