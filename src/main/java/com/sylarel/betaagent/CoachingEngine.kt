package com.sylarel.betaagent

/**
 * CoachingEngine: a pure state machine, unit-testable with a synthetic stream + fake clock.
 * It counts every inspected non-lead outcome's miss type during the run, then emits ONE
 * nudge line naming the most frequent misses with a tip for each.
 *
 * Cadence: after 50 and 100 profiles, then every 100 (200, 300, …), OR every 5 hours
 * of a run. The timer fires on a real `now()` compare.
 */
class CoachingEngine(private val now: () -> Long = { System.currentTimeMillis() }) {
    private var inspected = 0
    // Nudge after the 50th and 100th profile, then every 100 (200, 300, …) or every
    // 5 hours. The big step is one constant to retune.
    private var milestoneIndex = 0
    private var nextMilestone = MILESTONES.first()
    private var lastTimeNudge = now()
    private val mistakes = mutableMapOf<DetectionState, Int>()

    /**
     * Feed every scan outcome. Returns a nudge line when a cadence trips,
     * else null. A skipped profile (non-lead) counts toward the milestone + its miss type.
     */
    fun observe(outcome: ScanOutcome): String? {
        val s = outcome.detectionState
        // Blank screens and capture/OCR failures count neither toward a milestone nor as a miss.
        if (s != DetectionState.NOT_A_PROFILE && s != DetectionState.CAPTURE_OR_OCR_FAILURE) {
            inspected++
            if (s != DetectionState.EMAIL_FOUND && s != DetectionState.PHONE_FOUND) {
                // Only non-lead outcomes are tallied, so a tip always names a miss type.
                mistakes.merge(s, 1) { a, b -> a + b }
            }
        }
        // Milestones are checked first. A milestone nudge leaves the 5-hour timer running, so both
        // can fire close together.
        return when {
            inspected >= nextMilestone -> {
                val hit = inspected
                milestoneIndex++
                nextMilestone = if (milestoneIndex < MILESTONES.size) MILESTONES[milestoneIndex] else nextMilestone + BIG_STEP
                nudge("After $hit profiles")
            }
            now() - lastTimeNudge >= TIME_MS -> {
                // The timer restarts even when there are no misses to report.
                lastTimeNudge = now()
                nudge("Last 5 hours")
            }
            else -> null
        }
    }

    private fun nudge(scope: String): String? {
        if (mistakes.isEmpty()) return null
        val tips = mistakes.entries.sortedByDescending { it.value }
            .joinToString("  ") { "${it.value}× " + tip(it.key) }
        // Cleared only after a line is built, so each nudge covers the misses since the last one
        // emitted.
        mistakes.clear()
        return "$scope — $tips"
    }

    private fun tip(s: DetectionState): String = when (s) {
        DetectionState.CONTACT_BUTTON_NOT_OPENED -> "Email/Contact button not opened (tap it for the full address)"
        DetectionState.USERNAME_UNREADABLE -> "username unreadable (scroll to the very top of the profile)"
        DetectionState.CONTACT_PANEL_NO_CONTACT -> "contact sheet opened but unreadable (hold still a moment)"
        DetectionState.NO_ELIGIBLE_CONTACT -> "no contact visible (tap …more in the bio first)"
        else -> "profiles skipped"
    }

    private companion object {
        val MILESTONES = intArrayOf(50, 100)
        const val BIG_STEP = 100
        const val TIME_MS = 5 * 60 * 60 * 1000L
    }
}
