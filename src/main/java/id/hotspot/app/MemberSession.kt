/*
 * Holds a signed-in member's email, trial end time and first-login flag.
 */
package id.hotspot.app

data class MemberSession(
    val email: String,
    val trialEnd: Long,
    val firstLogin: Boolean
)
