package com.sylarel.betaagent

/**
 * Crash-recovery notice detection: the previous session counts as lost only
 * when the marker is set, this is the first check in the process, and the
 * capture phase is [CapturePhase.STOPPED].
 */
object SessionRecovery {
    /**
     * All three must hold. A second check in the same process returns false even with the marker
     * still set.
     */
    fun previousSessionLost(
        markerSet: Boolean,
        firstCheckInProcess: Boolean,
        phase: CapturePhase,
    ): Boolean = markerSet && firstCheckInProcess && phase == CapturePhase.STOPPED
}
