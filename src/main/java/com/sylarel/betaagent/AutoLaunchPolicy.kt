/*
 * Allows an auto launch only when enabled, sylarelVisible is true, capture is running, and the
 * positive session id differs from the last auto-launched one.
 */
package com.sylarel.betaagent

object AutoLaunchPolicy {
    fun shouldAutoLaunch(
        enabled: Boolean,
        state: CaptureUiState,
        lastAutoLaunchedSession: Int,
        sylarelVisible: Boolean,
    ): Boolean =
        enabled &&
            sylarelVisible &&
            state.phase == CapturePhase.CAPTURING &&
            state.sessionId > 0 &&
            state.sessionId != lastAutoLaunchedSession
}
