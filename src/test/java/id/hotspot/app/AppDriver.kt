/*
 * Compose test helpers that act on visible text and labels the way a user would. type clears a
 * field before entering text, and click waits for idle after each tap. waitText polls for up to 20
 * seconds and turns a timeout into an AssertionError that names the missing text. enterWorkspace
 * and loginRouter chain these steps into the sign-up, member-login and router-login flows the
 * tests build on.
 */
package id.hotspot.app

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput

// Drives the app as a person would: Robolectric's screen is small, so each node is scrolled to first.

fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    onNodeWithText(text, substring).performScrollTo().performClick()
    waitForIdle()
}

fun ComposeTestRule.type(label: String, value: String) {
    onNodeWithText(label).performScrollTo().performTextClearance()
    onNodeWithText(label).performTextInput(value)
}

/** Waits for work on other threads (router, PBKDF2, PDF) to show its result. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false) {
    try {
        waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: ComposeTimeoutException) {
        // Rethrown as an AssertionError so that the failure report quotes the text that never
        // appeared.
        throw AssertionError("\"$text\" not shown", timeout)
    }
}

/** Signs up and logs in a member; the trial starts and the workspace opens. */
fun ComposeTestRule.enterWorkspace(email: String = "budi@example.com", password: String = "rahasia123") {
    click("Daftar")
    type("Email", email)
    type("Password", password)
    type("Konfirmasi password", password)
    click("Daftar")
    waitText("Pendaftaran berhasil. Silakan login.")
    click("Login")
    waitText("Uji coba dimulai")
    // No scroll here, since this button is assumed to be on screen already.
    onNodeWithText("Lanjutkan").performClick()
}

/** From the workspace's home, logs in to the router stand-in. */
fun ComposeTestRule.loginRouter(router: MikrotikStandIn, password: String = "secret") {
    click("Login Router")
    type("IP / hostname", "127.0.0.1:${router.port()}")
    type("Username MikroTik", "admin")
    type("Password MikroTik", password)
    // Does not wait for the result, so callers wait for Login berhasil or an error message
    // themselves.
    click("Login")
}
