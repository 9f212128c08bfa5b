package id.hotspot.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var router: MikrotikStandIn

    @Before fun startRouter() {
        router = MikrotikStandIn(0, "Kantor", "admin", "secret")
        rule.enterWorkspace()
        rule.loginRouter(router)
        rule.waitText("Login berhasil")
        rule.click("Menu utama")
    }

    @After fun stopRouter() = router.close()

    /**
     * Fills only the name and price and keeps the other fields at their defaults, which is why the
     * package later shows Durasi 10 Jam.
     */
    private fun savePackage(name: String, price: String) {
        rule.type("Nama profil", name)
        rule.type("Harga Bayar User", price)
        rule.click("Simpan Paket")
    }

    @Test fun savedPackageComesBackAfterTheNextRouterLoginAndCanBeEdited() {
        rule.click("User Profile")
        rule.click("Tambah User Profile")
        savePackage("Pagi", "5000")
        rule.onNodeWithText("Paket tersimpan dan tersedia di Generate Voucher.").assertExists()
        rule.click("Menu utama")
        // A second router login must load the package back from PackageStore rather than keep the
        // in-memory list.
        rule.loginRouter(router)
        rule.waitText("Login berhasil")
        rule.click("Menu utama")
        rule.click("User Profile")
        rule.onNodeWithText("Rp5000 · Durasi 10 Jam").assertExists()
        rule.click("Edit")
        rule.type("Harga jual", "6000")
        rule.click("Simpan Paket")
        rule.click("Kembali ke daftar")
        rule.onNodeWithText("Rp6000 · Durasi 10 Jam").assertExists()
        // The key follows the workspace's pattern router:host:port:identity:email, and the list
        // holds one package because the edit replaced it.
        assertEquals(listOf("Pagi"), PackageStore.load(rule.activity, "router:127.0.0.1:${router.port()}:Kantor:budi@example.com").map { it.name })
    }

    @Test fun packageFormRefusesADuplicateNameAndAnOutOfRangePrice() {
        rule.click("User Profile")
        rule.click("Tambah User Profile")
        // A price of 0 is outside the accepted range.
        savePackage("Pagi", "0")
        rule.onNodeWithText("Periksa nama, harga", substring = true).assertExists()
        savePackage("Pagi", "5000")
        // Leaves edit mode for the package just saved, so the next save is a new package.
        rule.click("Batal edit")
        // A leading space and lowercase still count as the same name as Pagi.
        savePackage(" pagi", "5000")
        rule.onNodeWithText("Nama profil sudah digunakan. Pilih nama lain.").assertExists()
    }

    @Test fun profileAddedOnTheRouterIsChosenForGeneration() {
        rule.click("Generate Voucher")
        rule.click("Tambah profil di MikroTik")
        rule.type("Nama profil", "default")
        rule.type("Price Rp / Harga dasar", "5000")
        rule.type("Durasi total pemakaian voucher", "3")
        rule.click("Simpan ke MikroTik")
        rule.onNodeWithText("Nama profil sudah ada di router. Gunakan nama lain.").assertExists()
        rule.type("Nama profil", "Pagi")
        rule.type("Rate limit [up/down]", "1M/2M")
        // Choosing Hari is what makes the form's limit read 3d rather than 3h.
        rule.click("Hari")
        rule.click("Simpan ke MikroTik")
        rule.waitText("Profil Pagi berhasil dibuat di MikroTik.")
        val added = router.profiles().single { it["name"] == "Pagi" }
        assertEquals("1M/2M", added["rate-limit"])
        rule.onNodeWithText("Pagi · Rp5000 · 3 Hari").assertIsSelected()
        rule.onNodeWithText("Harga Rp").assertTextContains("5000")
        rule.onNodeWithText("Limit uptime").assertTextContains("3d")
    }

    @Test fun generateFromAPackageOpensTheFormWithItChosen() {
        rule.click("User Profile")
        rule.click("Tambah User Profile")
        savePackage("Pagi", "5000")
        rule.click("Kembali ke daftar")
        rule.click("Generate Voucher")
        rule.onNodeWithText("Harga Rp").assertTextContains("5000")
        // A saved package of 10 Jam turns into 10h through selectProfile.
        rule.onNodeWithText("Limit uptime").assertTextContains("10h")
    }
}
