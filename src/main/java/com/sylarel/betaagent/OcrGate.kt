package com.sylarel.betaagent

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Single-flight gate for OCR captures with stall recovery.
 *
 * A capture in flight past [stallMs] is abandoned by bumping a generation, so
 * callbacks of the abandoned capture carry a dead generation: they fail
 * [isCurrent] and cannot release the gate held by a newer capture.
 */
class OcrGate(private val stallMs: Long) {

    private val busy = AtomicBoolean(false)
    private val generation = AtomicInteger(0)
    /**
     * Zero means the stall clock is not running. abandonIfStalled ignores a busy gate until begin
     * sets this.
     */
    @Volatile private var startedAt = 0L

    val isBusy: Boolean get() = busy.get()

    /** Claims the gate; false when a capture is already in flight. */
    fun tryAcquire(): Boolean = busy.compareAndSet(false, true)

    /** Releases the gate. */
    fun release() {
        // Unlike finish, this clears the gate whatever the generation.
        startedAt = 0L
        busy.set(false)
    }

    /** Starts the stall clock at [now] and returns the current generation. */
    fun begin(now: Long): Int {
        startedAt = now
        return generation.get()
    }

    /** True while [gen] is the live capture -- stale callbacks must not emit. */
    fun isCurrent(gen: Int): Boolean = gen == generation.get()

    /** Ends a capture that finished normally; a dead generation is a no-op. */
    fun finish(gen: Int) {
        if (gen == generation.get()) {
            startedAt = 0L
            busy.set(false)
        }
    }

    /**
     * Abandons a capture stuck past [stallMs]: bumps the generation, clears the
     * timestamp and the gate. Returns true when it fired.
     */
    fun abandonIfStalled(now: Long): Boolean {
        // Fires only strictly past stallMs. With stallMs 5000 and a start at 1000, it fires from
        // now = 6001.
        if (!busy.get() || startedAt == 0L || now - startedAt <= stallMs) return false
        reset()
        return true
    }

    /** Drops any in-flight state and retires the current generation's callbacks. */
    fun reset() {
        // The generation is bumped before the gate reopens, so the abandoned capture's callbacks
        // already fail isCurrent.
        generation.incrementAndGet()
        startedAt = 0L
        busy.set(false)
    }
}
