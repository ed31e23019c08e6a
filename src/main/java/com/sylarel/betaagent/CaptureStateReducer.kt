/*
 * Folds operator and system events into a new CaptureUiState without side effects: reduce matches
 * on the event type, checks the current phase (often through canStart, canStop or captureActive)
 * and returns either a copy with a new phase and message or the state unchanged. Scan events go to
 * reduceScan, which merges a frame's outcome into the detected-creator fields, the save status and
 * the session stats. Guards depend on the prior phase, so each result must be fed back in as the
 * state for the next event.
 */
package com.sylarel.betaagent

/**
 * Pure reduction of operator/system events into the capture surface state.
 */
object CaptureStateReducer {

    /**
     * Shared by FirstFrame and Resumed so both ways into CAPTURING show the same instruction.
     */
    const val CAPTURING_MESSAGE =
        "Capturing. Tap OPEN INSTAGRAM and open creator profiles."

    /**
     * A branch whose guard fails returns the state unchanged, so a late, repeated or out-of-order
     * event is dropped rather than rejected.
     */
    fun reduce(state: CaptureUiState, event: CaptureEvent): CaptureUiState = when (event) {
        is CaptureEvent.StartRequested ->
            // A new request starts from a fresh state; only the records and
            // session counters carry over.
            if (state.canStart) CaptureUiState(
                phase = CapturePhase.WAITING_PERMISSION,
                message = "Waiting for Android screen-capture permission…",
                recordsVersion = state.recordsVersion,
                sessionId = state.sessionId,
            ) else state

        is CaptureEvent.PermissionDenied ->
            if (state.phase == CapturePhase.WAITING_PERMISSION) state.copy(
                phase = CapturePhase.STOPPED,
                message = event.reason,
            ) else state

        // Also accepted when canStart holds, so a grant without a prior StartRequested still
        // starts; each accepted grant raises sessionId by one (for example 3 to 4) and resets
        // stats for the new session.
        CaptureEvent.PermissionGranted ->
            if (state.phase == CapturePhase.WAITING_PERMISSION || state.canStart) state.copy(
                phase = CapturePhase.STARTING,
                message = "Permission granted. Starting capture…",
                sessionId = state.sessionId + 1,
                stats = SessionStats(),
            ) else state

        // Only a frame in STARTING moves to CAPTURING; later FirstFrame events in CAPTURING or
        // PAUSED change nothing.
        CaptureEvent.FirstFrame ->
            if (state.phase == CapturePhase.STARTING) state.copy(
                phase = CapturePhase.CAPTURING,
                message = CAPTURING_MESSAGE,
            ) else state

        is CaptureEvent.Notice ->
            if (state.canStop) state.copy(message = event.message) else state

        is CaptureEvent.Paused ->
            if (state.captureActive) state.copy(
                phase = CapturePhase.PAUSED,
                message = event.reason,
            ) else state

        CaptureEvent.Resumed ->
            if (state.phase == CapturePhase.PAUSED) state.copy(
                phase = CapturePhase.CAPTURING,
                message = "Capturing resumed. $CAPTURING_MESSAGE",
            ) else state

        is CaptureEvent.Scan -> reduceScan(state, event)

        // Unguarded, so the version advances in every phase, even while stopped; no other field
        // changes.
        CaptureEvent.RecordsChanged ->
            state.copy(recordsVersion = state.recordsVersion + 1)

        is CaptureEvent.ContactsConfirmed ->
            if (state.captureActive &&
                event.username.isNotEmpty() && event.username == state.detectedUsername
            ) state.copy(saveStatus = event.status) else state

        is CaptureEvent.PreviousSessionLost ->
            if (state.phase == CapturePhase.STOPPED) state.copy(
                // An error must remain explicit until it is cleared with ClearError.
                phase = CapturePhase.ERROR,
                message = event.reason,
                stats = event.stats ?: state.stats,
            ) else state

        // Only ERROR is cleared; any other phase passes through unchanged.
        CaptureEvent.ClearError ->
            if (state.phase == CapturePhase.ERROR) state.copy(
                phase = CapturePhase.STOPPED,
                message = CaptureUiState.READY_MESSAGE,
            ) else state

        // Unguarded: a stop from any phase, ERROR included, lands in STOPPED, which the
        // SystemStopped and Failed branches then leave alone.
        CaptureEvent.UserStopped -> state.copy(
            phase = CapturePhase.STOPPED,
            message = "Capture stopped. Nothing is being captured.",
        )

        is CaptureEvent.SystemStopped ->
            // A deliberate stop must stay stopped; system callbacks must not
            // rewrite an operator-chosen STOPPED state.
            if (state.phase == CapturePhase.STOPPED) state else state.copy(
                phase = CapturePhase.PERMISSION_REQUIRED,
                message = event.reason,
            )

        is CaptureEvent.Failed ->
            if (state.phase == CapturePhase.STOPPED) state else state.copy(
                phase = CapturePhase.ERROR,
                message = event.reason,
            )
    }

    /**
     * Merges one frame's outcome into the state, keeping what earlier frames detected unless this
     * frame names a creator or contact.
     */
    private fun reduceScan(state: CaptureUiState, event: CaptureEvent.Scan): CaptureUiState {
        val outcome = event.outcome
        // A callback that lands after the session was stopped must not change
        // anything — no pending detection, lead note, or save status.
        if (!state.captureActive) return state
        // Status frames set only screenNote; lastScan, the detection fields and stats stay as they
        // were.
        if (outcome.kind == ScanKind.SYLAREL_VISIBLE || outcome.kind == ScanKind.BLANK_FRAME) {
            return state.copy(screenNote = outcome.message)
        }
        // A frame that found no readable profile (contact sheet, find-people
        // screen) must not erase the creator that was already detected.
        val carriesDetection = outcome.kind != ScanKind.CONTACT_WITHOUT_PROFILE &&
            (outcome.username.isNotEmpty() || outcome.email.isNotEmpty() || outcome.phone.isNotEmpty())
        // Contact fields are carried over only for the same creator.
        val sameCreator = outcome.username.isNotEmpty() &&
            outcome.username == state.detectedUsername
        return state.copy(
            lastScan = outcome.message,
            lastScanKind = outcome.kind,
            lastScanAt = event.at,
            detectedUsername = when {
                // With a lead the outcome's username is taken as is, even when it is empty.
                outcome.lead != null -> outcome.username
                carriesDetection ->
                    outcome.username.ifEmpty { state.detectedUsername }
                else -> state.detectedUsername
            },
            screenNote = "",
            detectedName = if (outcome.lead != null || outcome.username.isNotEmpty()) {
                // displayName is taken whenever a lead or username is present, even if it is
                // empty.
                outcome.displayName
            } else {
                state.detectedName
            },
            detectedEmail = when {
                // Example: same username with no email keeps the stored email; a different
                // username with no email clears it to an empty string.
                carriesDetection -> outcome.email.ifEmpty { if (sameCreator) state.detectedEmail else "" }
                else -> state.detectedEmail
            },
            detectedPhone = when {
                carriesDetection -> outcome.phone.ifEmpty { if (sameCreator) state.detectedPhone else "" }
                else -> state.detectedPhone
            },
            saveStatus = outcome.saveStatus.ifEmpty {
                // Inside this block outcome.saveStatus is empty, so a frame with a record but no
                // status clears saveStatus, while a frame with neither keeps the old status.
                if (outcome.record != null) outcome.saveStatus else state.saveStatus
            },
            stats = SessionStats.update(state.stats, outcome, event.at),
        )
    }
}
