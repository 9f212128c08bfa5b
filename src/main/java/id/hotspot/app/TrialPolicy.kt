/*
 * Turns a trial end time in milliseconds into an expired flag and a whole count of remaining days,
 * both measured against now.
 */
package id.hotspot.app

object TrialPolicy {
    private const val DAY = 86_400_000L

    /** The trial ends at trialEnd itself. */
    fun expired(trialEnd: Long, now: Long): Boolean = now >= trialEnd

    /** Whole days left, counted up: 6 days and 1 hour left gives 7. Never below 0. */
    fun remainingDays(trialEnd: Long, now: Long): Int =
        if (expired(trialEnd, now)) 0 else ((trialEnd - now + DAY - 1) / DAY).toInt()
}
