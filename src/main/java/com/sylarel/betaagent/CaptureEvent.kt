/*
 * Lists every input the capture reducer accepts: start, permission results, the first frame, pause
 * and resume, each scan outcome with its time, and changed records. It also covers second-pass
 * confirmations, a lost earlier session with optional stats, and stops. Events with a reason,
 * status or message carry that text for the dashboard, and object events carry nothing.
 */
package com.sylarel.betaagent

/** Operator and system events that [CaptureStateReducer] folds into the [CaptureUiState]. */
sealed class CaptureEvent {
    object StartRequested : CaptureEvent()
    data class PermissionDenied(val reason: String) : CaptureEvent()
    object PermissionGranted : CaptureEvent()
    object FirstFrame : CaptureEvent()
    data class Notice(val message: String) : CaptureEvent()
    data class Paused(val reason: String) : CaptureEvent()
    object Resumed : CaptureEvent()
    data class Scan(val outcome: ScanOutcome, val at: Long) : CaptureEvent()
    object RecordsChanged : CaptureEvent()
    data class ContactsConfirmed(val username: String, val status: String) : CaptureEvent()
    data class PreviousSessionLost(val reason: String, val stats: SessionStats? = null) : CaptureEvent()
    object ClearError : CaptureEvent()
    object UserStopped : CaptureEvent()
    data class SystemStopped(val reason: String) : CaptureEvent()
    data class Failed(val reason: String) : CaptureEvent()
}
