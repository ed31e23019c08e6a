package com.sylarel.betaagent

/** Text shown on the detected card. */
object DetectedCardText {
  /**
   * Matched with case-sensitive startsWith against the start of the save status.
   */
  private val SAVED_PREFIXES = listOf(
    "New:",
    "Existing record updated",
    "Verified:",
    "Duplicate skipped:",
  )

  fun note(s: CaptureUiState, notificationNote: String): String {
    // Exact-string match against the messages CaptureStateReducer sets while capturing.
    val routineScanMessage = s.message == CaptureStateReducer.CAPTURING_MESSAGE ||
      s.message == "Capturing resumed. ${CaptureStateReducer.CAPTURING_MESSAGE}"

    val parts = mutableListOf<String>()
    if (s.screenNote.isNotEmpty() && s.captureActive) parts += s.screenNote
    // Do not let a routine capturing message replace proof that a scan succeeded.
    if (s.phase != CapturePhase.CAPTURING || s.lastScanAt <= 0L || !routineScanMessage) {
      parts += s.message
    }
    if (notificationNote.isNotEmpty() && s.canStop) parts += notificationNote
    // Keep the successful scan proof last.
    if (s.lastScanAt > 0L) parts += s.lastScan
    return parts.joinToString(separator = "\n\n")
  }

  /** True when the save status starts with one of the saved-outcome prefixes. */
  fun isSaved(saveStatus: String): Boolean =
    SAVED_PREFIXES.any { saveStatus.startsWith(it) }
}
