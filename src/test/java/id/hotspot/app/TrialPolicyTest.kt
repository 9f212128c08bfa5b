/*
 * Pins TrialPolicy's millisecond arithmetic: the trial counts as expired from the end instant
 * itself, and remaining days round any partial day up and never drop below zero.
 */
package id.hotspot.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrialPolicyTest {
    private val day = 86_400_000L
    private val end = 10 * day

    @Test fun expiresAtTheEndItself() {
        assertFalse(TrialPolicy.expired(end, end - 1))
        assertTrue(TrialPolicy.expired(end, end))
    }

    @Test fun remainingDaysCountUpAndNeverGoBelowZero() {
        assertEquals(7, TrialPolicy.remainingDays(end, end - 7 * day))
        // Six days and one hour left still count as 7, the same as exactly seven days, and one
        // millisecond left counts as 1.
        assertEquals(7, TrialPolicy.remainingDays(end, end - 6 * day - 3_600_000L))
        assertEquals(1, TrialPolicy.remainingDays(end, end - 1))
        assertEquals(0, TrialPolicy.remainingDays(end, end))
        assertEquals(0, TrialPolicy.remainingDays(end, end + day))
    }
}
