/*
 * Exercises the member flow on MainActivity under Robolectric: sign-up validation, login with the
 * trial countdown, the screen's behaviour while the accounts' preferences lock is held, a wrong
 * password and the subscription email. Every test starts on the login form and moves through the
 * AppDriver helpers. Time is moved with ShadowSystemClock, which the app reads because its package
 * is instrumented.
 */
package id.hotspot.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// The app's own classes are instrumented so that their System.currentTimeMillis() reads Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["id.hotspot.app"])
class MemberJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheLoginForm() {
        rule.onNodeWithText("Login Member").assertExists()
    }

    @Test fun signUpRefusesBadInput() {
        rule.click("Daftar")
        fun submit(email: String, password: String, confirm: String, expected: String) {
            rule.type("Email", email)
            rule.type("Password", password)
            rule.type("Konfirmasi password", confirm)
            rule.click("Daftar")
            rule.waitText(expected)
        }
        // Each call submits once and waits for the expected message, so the cases run in order
        // against the same form.
        submit("budi.example.com", "rahasia123", "rahasia123", "Alamat email belum benar.")
        submit("budi@example.com", "pendek1", "pendek1", "Password minimal 8 karakter.")
        submit("budi@example.com", "rahasia123", "rahasia124", "Konfirmasi password tidak sama.")
        submit("budi@example.com", "rahasia123", "rahasia123", "Pendaftaran berhasil. Silakan login.")
        // Reopens the sign-up form before trying the same address with different case and a
        // trailing space.
        rule.click("Daftar")
        // Expects the stored address to match after trimming and ignoring case.
        submit("Budi@Example.com ", "rahasia123", "rahasia123", "Email sudah terdaftar di HP ini. Silakan login.")
    }

    @Test fun loginStartsTheTrialThatEndsAfterSevenDays() {
        rule.enterWorkspace()
        // A fresh trial rounds up to 7 days.
        rule.onNodeWithText("Uji coba tersisa 7 hari").assertExists()
        // After 6 days 1 hour, 23 hours remain, and remainingDays rounds that up to 1.
        ShadowSystemClock.advanceBy(Duration.ofDays(6).plusHours(1))
        rule.waitText("Uji coba tersisa 1 hari")
        // Another 23 hours lands exactly on trialEnd, and expired is true there because it uses
        // now >= trialEnd.
        ShadowSystemClock.advanceBy(Duration.ofHours(23))
        rule.waitText("Masa uji coba berakhir")
        rule.click("Keluar")
        // A later login finds the trial used up, and starts no new one.
        rule.type("Password", "rahasia123")
        rule.click("Login")
        rule.waitText("Masa uji coba berakhir")
        rule.onNodeWithText("Uji coba dimulai").assertDoesNotExist()
    }

    @Test fun signUpAndLoginLeaveTheScreenResponsive() {
        // The accounts' preferences lock is held on the main thread: work done elsewhere waits for
        // it while the screen shows the form as busy; work done on the main thread runs straight through.
        val prefs = rule.activity.getSharedPreferences("member_accounts_local_v1", Context.MODE_PRIVATE)
        // Reflection reads the private mLock field of the platform preferences implementation so
        // the test can hold that lock itself.
        val lock = prefs.javaClass.getDeclaredField("mLock").apply { isAccessible = true }.get(prefs)!!
        rule.click("Daftar")
        rule.type("Email", "budi@example.com")
        rule.type("Password", "rahasia123")
        rule.type("Konfirmasi password", "rahasia123")
        // While the test holds the lock, work that needs it cannot finish. The busy label must
        // still appear, which it can only do if the work runs off the main thread.
        synchronized(lock) {
            rule.click("Daftar")
            rule.onNodeWithText("Memproses…").assertExists()
        }
        // Once the lock is released, the waiting work completes and its result appears.
        rule.waitText("Pendaftaran berhasil. Silakan login.")
        synchronized(lock) {
            rule.click("Login")
            rule.onNodeWithText("Memproses…").assertExists()
        }
        rule.waitText("Uji coba dimulai")
    }

    @Test fun wrongPasswordIsRefused() {
        rule.enterWorkspace()
        rule.click("Keluar")
        rule.type("Password", "salah12345")
        rule.click("Login")
        rule.waitText("Email atau password salah.")
    }

    @Test fun subscriptionRequestCarriesTheEmailAndLogoutKeepsIt() {
        rule.enterWorkspace()
        rule.click("Keluar")
        rule.onNodeWithText("Login Member").assertExists()
        rule.onNodeWithText("budi@example.com").assertExists()
        rule.click("Berlangganan")
        rule.onNodeWithText("Kirim email").performClick()
        // Taken from Robolectric's record of started activities. No real chooser appears.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Email: budi@example.com"))
    }
}
