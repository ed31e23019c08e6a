package com.sylarel.betaagent

class AdaptiveCapturePacer(
    private val normalMs: Long = 400L,
    private val contactMs: Long = 160L,
    private val idleMs: Long = 700L,
    private val contactWindowMs: Long = 5_000L,
) {
    private var contactUntil = 0L
    private var lastUsefulAt = 0L

    fun reset() {
        contactUntil = 0L
        lastUsefulAt = 0L
    }

    fun onContactHint(atMs: Long) {
        // maxOf keeps an earlier, longer contact window; a hint at 1000 ms lasts until 6000 ms.
        contactUntil = maxOf(contactUntil, atMs + contactWindowMs)
        lastUsefulAt = atMs
    }

    fun onUsefulFrame(atMs: Long) {
        lastUsefulAt = atMs
    }

    fun intervalMs(atMs: Long): Long = when {
        atMs < contactUntil -> contactMs
        // A value of zero means nothing useful has been seen, so idle pacing waits for the first
        // hint or frame.
        lastUsefulAt > 0 && atMs - lastUsefulAt > 12_000L -> idleMs
        else -> normalMs
    }
}
