/*
 * Runs a register or login call against LocalMembers on the IO dispatcher and turns any thrown
 * exception into a failed Result.
 */
package id.hotspot.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun memberSignupResponse(
    register: Boolean,
    local: LocalMembers,
    email: String,
    pass: String
): Result<MemberSession?> {
    return withContext(Dispatchers.IO) {
        runCatching {
            if (register) {
                local.register(email, pass)
                // Registering yields no session, so the member must log in afterwards.
                null
            } else {
                local.login(email, pass)
            }
        }
    }
}
