/*
 * Holds everything the capture surface shows as one immutable value that CaptureStateReducer
 * replaces with copies on each event. The derived flags group phases for the reducer's guards, and
 * the companion's texts are the fixed messages for the ready and content-hidden cases.
 */
package com.sylarel.betaagent

data class CaptureUiState(
    val phase: CapturePhase = CapturePhase.STOPPED,
    val message: String = READY_MESSAGE,
    val lastScan: String = "",
    val lastScanKind: ScanKind? = null,
    val lastScanAt: Long = 0L,
    val detectedUsername: String = "",
    val recordsVersion: Int = 0,
    val screenNote: String = "",
    val detectedName: String = "",
    val detectedEmail: String = "",
    val detectedPhone: String = "",
    val saveStatus: String = "",
    // Incremented each time capture permission is granted.
    val sessionId: Int = 0,
    val stats: SessionStats = SessionStats(),
) {
    /**
     * Disjoint from canStop; WAITING_PERMISSION falls in neither, so a second start or a stop-only
     * Notice is ignored while the permission dialog is pending.
     */
    val canStart: Boolean
        get() = phase == CapturePhase.STOPPED || phase == CapturePhase.ERROR ||
            phase == CapturePhase.PERMISSION_REQUIRED

    /**
     * Unlike captureActive this also covers STARTING, so Notice messages show before the first
     * frame arrives.
     */
    val canStop: Boolean
        get() = phase == CapturePhase.STARTING || phase == CapturePhase.CAPTURING ||
            phase == CapturePhase.PAUSED

    // True while the session is capturing or paused.
    val captureActive: Boolean
        get() = phase == CapturePhase.CAPTURING || phase == CapturePhase.PAUSED

    companion object {
        /**
         * Message of a fresh state and the one ClearError restores.
         */
        const val READY_MESSAGE =
            "Ready. Tap START LIVE CAPTURE to begin. Nothing is being captured."

        // Shown while the shared screen content is hidden.
        const val CONTENT_HIDDEN_MESSAGE =
            "Paused (CONTENT_HIDDEN): the shared screen content is hidden. Scanning resumes by itself " +
                "when it is visible again. If Android let you share only one app, " +
                "tap STOP CAPTURE, then START LIVE CAPTURE again and choose \"Entire screen\"."
    }
}
