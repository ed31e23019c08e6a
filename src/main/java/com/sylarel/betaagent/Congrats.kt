/*
 * Converts one fixed window in India time to epoch milliseconds at load, then reports whether a
 * given instant falls inside it.
 */
package com.sylarel.betaagent

import java.time.LocalDateTime
import java.time.ZoneId

/** Active from 31 Oct 2026 16:00 to 1 Nov 2026 07:00 (IST), inclusive. */
object Congrats {
    private val IST = ZoneId.of("Asia/Kolkata")
    val START_MS = LocalDateTime.of(2026, 10, 31, 16, 0).atZone(IST).toInstant().toEpochMilli()
    val END_MS = LocalDateTime.of(2026, 11, 1, 7, 0).atZone(IST).toInstant().toEpochMilli()
    /**
     * Callers may pass their own instant instead of the system clock.
     */
    fun active(now: Long = System.currentTimeMillis()) = now in START_MS..END_MS
}
