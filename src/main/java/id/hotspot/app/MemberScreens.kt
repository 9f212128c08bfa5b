/*
 * Shows member login and registration until a session with an unexpired trial exists, then gives
 * the whole screen to the router workspace. One composable holds all state: form fields, a busy
 * flag that gates input, a message line and two dialog flags. The submit button captures the field
 * values, runs register or login from LocalMembers on the IO dispatcher, and writes the results
 * back on the composition's coroutine scope. A one-second clock feeds TrialPolicy, so a session
 * whose trial ends while the screen is open drops to the expired view without user action. A
 * subscription dialog, reachable from both the form and the expired view, builds a plain-text
 * share intent carrying the session email or the typed one.
 */
package id.hotspot.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HotspotApp() {
    val context = LocalContext.current
    // LocalMembers is created once when this composable enters composition and is reused across
    // recompositions.
    val accounts = remember { LocalMembers(context) }
    val scope = rememberCoroutineScope()
    // This is the only holder of the signed-in session, kept with remember rather than
    // rememberSaveable. Recreating the activity therefore returns to the form, while the saveable
    // email and mode survive. Setting it to null is how both sign-out buttons log out.
    var member by remember { mutableStateOf<MemberSession?>(null) }
    var registering by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    // Password and confirmation use plain remember, so they are not written into saved instance
    // state.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    // While true, every field and mode button is disabled and the submit button shows progress, so
    // a second submit cannot start before the first finishes.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var trialDialog by remember { mutableStateOf(false) }
    var subscription by remember { mutableStateOf(false) }

    // Ticks every second so the trial expiry is re-evaluated while the screen is open.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the session email, so the loop restarts with a fresh reading whenever a different
    // member signs in or out. It stops only when HotspotApp leaves composition.
    LaunchedEffect(member?.email) { while (true) { now = System.currentTimeMillis(); delay(1000) } }
    // Only the primary color is overridden; the other roles come from the default dark or light
    // scheme that matches the system setting.
    val colors = if (isSystemInDarkTheme()) darkColorScheme(primary = Color(0xFF8BDAC5)) else lightColorScheme(primary = Color(0xFF176B57))

    MaterialTheme(colorScheme = colors) {
        // Copied to a local val so the null check can smart-cast; the delegated var cannot be
        // smart-cast.
        val active = member
        // This check yields three states: a session inside its trial gets the workspace, a session
        // whose trial TrialPolicy reports expired gets the locked view, and no session gets the
        // form. The switch happens on the first tick after expiry.
        if (active != null && !TrialPolicy.expired(active.trialEnd, now)) {
            // The sign-out callback clears the session and both password fields but keeps the
            // email and mode, so the next login starts with the email prefilled.
            RouterWorkspace(active.email, TrialPolicy.remainingDays(active.trialEnd, now)) { member = null; password = ""; confirm = "" }
        } else {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxSize().background(hotspotPageBrush()).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    HotspotBrandHeader("Kelola voucher dan penjualan hotspot")

                    // Reached only when a session exists but its trial has expired. The member
                    // stays set so its email can be shown and used in the subscription request.
                    if (active != null) {
                        Text("Masa uji coba berakhir", style = MaterialTheme.typography.headlineSmall)
                        Text(active.email)
                        Text("Fitur dikunci. Hubungi admin untuk aktivasi atau perpanjangan langganan.")
                        OutlinedButton(onClick = { }, enabled = false, modifier = Modifier.fillMaxWidth()) { Text("Bayar sebelum 7 hari") }
                        GradientButton(onClick = { subscription = true }, modifier = Modifier.fillMaxWidth()) { Text("Berlangganan setelah 7 hari") }
                        // Signing out here returns to the form with the email still filled in.
                        TextButton(onClick = { member = null; password = "" }) { Text("Keluar") }
                    } else {
                        Text(if (registering) "Daftar Member" else "Login Member", style = MaterialTheme.typography.headlineSmall)
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it.take(254) },
                            label = { Text("Email") },
                            singleLine = true,
                            enabled = !busy,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it.take(128) },
                            label = { Text("Password") },
                            singleLine = true,
                            enabled = !busy,
                            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                            supportingText = { Text("Minimal 8 karakter, terdiri dari huruf dan angka") },
                            trailingIcon = { TextButton({ visible = !visible }) { Text(if (visible) "Sembunyi" else "Lihat") } },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth()
                        )
                        if (registering) {
                            OutlinedTextField(
                                value = confirm,
                                onValueChange = { confirm = it.take(128) },
                                label = { Text("Konfirmasi password") },
                                singleLine = true,
                                enabled = !busy,
                                visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        if (message.isNotBlank()) Text(message)
                        GradientButton(
                            onClick = {
                                if (registering && password != confirm) { message = "Konfirmasi password tidak sama."; return@GradientButton }
                                busy = true; message = ""
                                val signup = registering
                                val submittedEmail = email
                                val submittedPassword = password
                                scope.launch {
                                    try {
                                        if (signup) {
                                            // Registration runs off the main thread. Success is
                                            // signaled only by returning normally; any exception
                                            // skips the lines below and is handled in the catch.
                                            withContext(Dispatchers.IO) { accounts.register(submittedEmail, submittedPassword) }
                                            registering = false
                                            confirm = ""
                                            message = "Pendaftaran berhasil. Silakan login."
                                        } else {
                                            // rememberCoroutineScope dispatches on the main
                                            // thread, so the state writes after withContext happen
                                            // back on the UI thread.
                                            member = withContext(Dispatchers.IO) { accounts.login(submittedEmail, submittedPassword) }
                                            // Refreshes the clock immediately, so the trial check
                                            // above uses the current time instead of a reading up
                                            // to a second old.
                                            now = System.currentTimeMillis()
                                            // Shown only on the first login, when the trial starts.
                                            trialDialog = member?.firstLogin == true
                                            password = ""
                                        }
                                    } catch (e: Exception) {
                                        // An exception from either call becomes the on-screen
                                        // message; an exception with no message falls back to a
                                        // generic text.
                                        message = e.message ?: "Gagal memproses akun."
                                    } finally {
                                        // Runs after both success and failure, re-enabling the
                                        // form.
                                        busy = false
                                    }
                                }
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(if (busy) "Memproses…" else if (registering) "Daftar" else "Login") }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            TextButton({
                                registering = !registering
                                // Each mode switch clears the confirmation and the message, so
                                // neither carries over to the other mode. Email and password stay.
                                message = ""; confirm = ""
                            }, enabled = !busy, modifier = Modifier.weight(1f)) { Text(if (registering) "Kembali ke Login" else "Daftar") }
                            // Always switches to registration, never back to login, and shows an
                            // explanatory message.
                            TextButton({ registering = true; message = "Daftar email untuk uji coba 7 hari setelah login pertama." }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Coba 7 hari") }
                        }
                        OutlinedButton(onClick = { subscription = true }, modifier = Modifier.fillMaxWidth()) { Text("Berlangganan") }
                    }
                    Text("Versi lokal: server belum terhubung. Akun hanya berlaku di HP ini, belum ada verifikasi email dan aktivasi admin online. Trial belum terlindungi dari hapus data atau perubahan tanggal HP.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Also requires a session, so this dialog cannot appear after the member signs out.
        if (trialDialog && member != null) {
            AlertDialog(onDismissRequest = { trialDialog = false }, confirmButton = { TextButton({ trialDialog = false }) { Text("Lanjutkan") } },
                title = { Text("Uji coba dimulai") }, text = { Text("Masa uji coba berlaku selama 7 hari sejak login pertama.") })
        }

        if (subscription) {
            AlertDialog(
                onDismissRequest = { subscription = false },
                confirmButton = {
                    TextButton({
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // Uses the session email, or the typed field when there is no session;
                            // an empty field leaves the email line empty.
                            putExtra(Intent.EXTRA_TEXT, "Permohonan langganan Hotspot.id\nEmail: ${member?.email ?: email}")
                        }
                        // The chooser lets the user pick the sending app. The dialog stays open
                        // afterward because subscription is not cleared here.
                        context.startActivity(Intent.createChooser(intent, "Kirim ke admin"))
                    }) { Text("Kirim email") }
                },
                dismissButton = { TextButton({ subscription = false }) { Text("Tutup") } },
                title = { Text("Permohonan langganan") }, text = {
                    Text("Kirim email akun kamu ke admin untuk aktivasi atau perpanjangan manual. Integrasi server dan kontak admin akan dipasang nanti.\n\nEmail: ${member?.email ?: email.ifBlank { "Belum diisi" }}")
                }
            )
        }
    }
}
