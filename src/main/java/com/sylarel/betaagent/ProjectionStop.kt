/*
 * Maps three facts about an ended screen-projection session to a cause code, a log detail line and
 * a user message. likelyCause and userMessage test the flags in the same order: screen off first,
 * then hidden content, then a missing first frame. So when several flags are true, the earlier one
 * wins, and the logged cause and the message agree.
 */
package com.sylarel.betaagent

/**
 * Why Android stopped a screen-projection session, given as a likely cause.
 */
object ProjectionStop {
    fun likelyCause(
        firstFrame: Boolean,
        screenOff: Boolean,
        contentHidden: Boolean,
    ): String = when {
        // If screenOff and contentHidden are both true, the cause is screen_locked.
        screenOff -> "screen_locked"
        contentHidden -> "shared_app_hidden_or_closed"
        !firstFrame -> "ended_before_first_frame"
        else -> "status_bar_stop_or_other_app_capturing"
    }

    /** Compact facts describing the stop. */
    fun details(
        sinceStartMs: Long,
        firstFrame: Boolean,
        screenOff: Boolean,
        contentHidden: Boolean,
    ): String {
        fun yn(value: Boolean) = if (value) "yes" else "no"
        return "after_ms=$sinceStartMs first_frame=${yn(firstFrame)} " +
            "screen_off=${yn(screenOff)} content_hidden=${yn(contentHidden)} " +
            "likely=${likelyCause(firstFrame, screenOff, contentHidden)}"
    }

    /** User guidance explaining the stop and how to restart capture. */
    fun userMessage(
        firstFrame: Boolean,
        screenOff: Boolean,
        contentHidden: Boolean,
    ): String {
        // The fallback names several possible reasons because none of the three flags points to
        // one.
        val why = when {
            screenOff -> "while the screen was locked"
            contentHidden -> "after the shared app was hidden or closed"
            !firstFrame -> "right after it started, before any screen was captured"
            else -> "(status-bar stop control, screen lock, or another app started capturing)"
        }
        return "Android ended screen sharing $why. Capture is off and that permission can't be " +
            "reused: tap START LIVE CAPTURE, choose \"Entire screen\", and approve again."
    }
}
