package com.sylarel.betaagent

/**
 * Cheap filter: flags a frame whose recognized text is identical to the previous one so it can
 * be skipped.
 */
class FrameDeduper {

    private var last = ""

    /** True if this text is identical to the previous frame and can be skipped. */
    fun isRepeat(text: String): Boolean {
        // This is an exact comparison, so text differing by one character counts as a new frame.
        if (text == last) return true
        last = text
        return false
    }

    /**
     * Call after a scan. After a processing error, or while a frame is still waiting on
     * confirmation, forget the last text so the next frame is not skipped as a repeat.
     */
    fun processed(outcome: ScanOutcome) {
        // Clearing makes the next isRepeat return false even when the same text arrives again.
        if (outcome.processingError || outcome.pendingConfirmation > 0) last = ""
    }

    fun reset() { last = "" }
}
