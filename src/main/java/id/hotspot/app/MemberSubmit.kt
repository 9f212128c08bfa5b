/*
 * Applies the outcome of a register or login attempt to Compose state. Registering leaves register
 * mode and clears the repeat field. Logging in stores the session and the current time. Any
 * failure shows the exception's message instead.
 */
package id.hotspot.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun memberSubmit(
    register: Boolean,
    local: LocalMembers,
    email: String,
    pass: String,
    registering: MutableState<Boolean>,
    repeatPassword: MutableState<String>,
    message: MutableState<String>,
    member: MutableState<MemberSession?>,
    now: MutableLongState,
    welcome: MutableState<Boolean>,
    password: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // runs on Dispatchers.IO inside memberSignupResponse
    val result = memberSignupResponse(register, local, email, pass)
    result.onSuccess { session ->
        if (register) {
            registering.value = false
            repeatPassword.value = ""
            message.value = "Pendaftaran berhasil. Klik Login untuk memulai gratis 7 hari."
        } else {
            member.value = session
            now.longValue = System.currentTimeMillis()
            // Only a non-null session marked as a first login sets this, and a null session gives
            // false.
            welcome.value = session?.firstLogin == true
            password.value = ""
        }
    }.onFailure { message.value = it.message ?: "Proses gagal." }
    // Runs after both success and failure, so the form is usable again either way.
    busy.value = false
}
