package com.sylarel.betaagent

import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The 2x offer window: 15:00 IST on 31 Oct 2026 to 15:00 IST on 1 Nov 2026,
 * both ends inclusive.
 */
object Offer2x {
    /**
     * A fixed zone keeps the window the same whatever the device's time zone.
     */
    private val IST: ZoneId = ZoneId.of("Asia/Kolkata")
    val START_MS: Long = LocalDateTime.of(2026, 10, 31, 15, 0)
        .atZone(IST).toInstant().toEpochMilli()
    val END_MS: Long = LocalDateTime.of(2026, 11, 1, 15, 0)
        .atZone(IST).toInstant().toEpochMilli()

    /**
     * Inclusive at both ends, so a now exactly equal to END_MS is still active.
     */
    fun active(now: Long = System.currentTimeMillis()): Boolean = now in START_MS..END_MS
}
