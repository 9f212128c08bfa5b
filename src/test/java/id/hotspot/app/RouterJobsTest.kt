/*
 * Tests the router login screens against a MikrotikStandIn with identity Kantor, started fresh
 * before each test on a free port and closed after it. The tests cover gating of router screens
 * before login, a refresh that sees a change made on the router, and validation and login errors.
 * Changes to the router are made directly through RouterApi, so only Perbarui can bring them into
 * the app.
 */
package id.hotspot.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouterJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var router: MikrotikStandIn

    @Before fun startRouter() { router = MikrotikStandIn(0, "Kantor", "admin", "secret") }
    @After fun stopRouter() = router.close()

    @Test fun routerScreensWaitForTheRouterLogin() {
        rule.enterWorkspace()
        rule.click("Generate Voucher")
        // Generate needs a router, so RouterRequired is shown in its place.
        rule.onNodeWithText("Hubungkan MikroTik terlebih dahulu").assertExists()
        rule.click("Pilih Router Dahulu")
        rule.onNodeWithText("Login MikroTik").assertExists()
    }

    @Test fun loginShowsTheRouterAndRefreshReadsItAgain() {
        rule.enterWorkspace()
        rule.loginRouter(router)
        rule.waitText("Router: Kantor\n1 profil hotspot ditemukan")
        RouterApi(RouterConfig("127.0.0.1", router.port(), "admin", "secret")).use {
            // Added behind the app's back, so the count stays at 1 until Perbarui runs.
            it.command("/ip/hotspot/user/profile/add", "=name=Pagi")
        }
        rule.click("Perbarui")
        rule.waitText("Router: Kantor\n2 profil hotspot ditemukan")
    }

    @Test fun badAddressAndWrongPasswordAreShown() {
        rule.enterWorkspace()
        rule.click("Login Router")
        rule.type("IP / hostname", "https://router.example")
        // The address is checked as it is typed, without pressing Login.
        rule.onNodeWithText("Gunakan IP atau hostname:port, tanpa https:// atau alamat halaman web.").assertExists()
        rule.type("IP / hostname", "127.0.0.1:99999")
        // 99999 is above the 65535 limit shown in the message.
        rule.onNodeWithText("Port harus 1–65535.").assertExists()
        rule.click("Menu utama")
        rule.loginRouter(router, password = "salah")
        rule.waitText("Login gagal: invalid user name or password (6)")
        // A failed login leaves the router status null, so the router line is not shown.
        rule.onNodeWithText("Router: Kantor", substring = true).assertDoesNotExist()
    }
}
