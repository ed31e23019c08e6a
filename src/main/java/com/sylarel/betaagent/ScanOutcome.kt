/*
 * Bundles one scan's result: its kind and message, any lead and extracted fields, and save
 * details. Most fields default to empty, zero, false or null, so callers pass only what a scan
 * found. Both derived properties are recomputed from these fields on every read.
 */
package com.sylarel.betaagent

data class ScanOutcome(
    val kind: ScanKind,
    val message: String,
    val username: String = "",
    val lead: LeadCandidate? = null,
    val displayName: String = "",
    val email: String = "",
    val phone: String = "",
    val contactVisible: Boolean = false,
    val saveStatus: String = "",
    val platform: Platform = Platform.INSTAGRAM,
    val saveResult: SaveStatus? = null,
    val processingError: Boolean = false,
    val pendingConfirmation: Int = 0,
    val contactButton: Boolean = false,
    val identityFromStats: Boolean = false,
    val unattributedReason: String = "",
    val contacts: List<ContactCandidate> = emptyList(),
    val savedCreatorId: Long = 0,
    val followers: String = ""
) {
    /**
     * Null whenever lead is null.
     */
    val record: CreatorRecord?
        get() = lead?.toLegacyRecord()

    /**
     * Checks run top-down and the first match wins, so a processing error outranks any contacts,
     * and an email outranks other contacts.
     */
    val detectionState: DetectionState
        get() = when {
            processingError -> DetectionState.CAPTURE_OR_OCR_FAILURE
            lead?.contacts?.any { it.type == ContactType.EMAIL } == true ->
                DetectionState.EMAIL_FOUND
            // Reached only when no contact is an email, so any other contact counts as a phone.
            lead?.contacts?.isNotEmpty() == true ->
                DetectionState.PHONE_FOUND
            // Profile scans report an empty username before contact panel or button state.
            kind == ScanKind.PROFILE_DETECTED && username.isEmpty() ->
                DetectionState.USERNAME_UNREADABLE
            kind == ScanKind.PROFILE_DETECTED && contactVisible ->
                DetectionState.CONTACT_PANEL_NO_CONTACT
            kind == ScanKind.PROFILE_DETECTED && contactButton ->
                DetectionState.CONTACT_BUTTON_NOT_OPENED
            kind == ScanKind.PROFILE_DETECTED ->
                DetectionState.NO_ELIGIBLE_CONTACT
            else ->
                DetectionState.NOT_A_PROFILE
        }
}
