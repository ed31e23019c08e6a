package com.sylarel.betaagent

/**
 * A lead found directly on a profile, together with the contact details discovered alongside it.
 * Summarised to a [CreatorRecord] by [toLegacyRecord].
 */
data class LeadCandidate(
    val platform: Platform,
    val username: String,
    val displayName: String,
    /** Whether the display name was read with confidence. */
    val nameConfident: Boolean,
    val contacts: List<ContactCandidate>,
    val rawText: String = "",
    /** Low-confidence findings kept for review. */
    val review: List<ContactCandidate> = emptyList(),
    val reviewReason: String = "",
    /** Follower count as read from the profile (empty if none). */
    val followers: String = "",
) {
    val profileUrl: String get() = platform.profileUrl(username)

    /** Summarise to the legacy flat row: first email not needing review + first non-email contact + sources (or platform). */
    fun toLegacyRecord(): CreatorRecord {
        // A blank username yields a blank handle rather than a lone "@".
        val handle = if (username.isEmpty()) "" else "@$username"
        // An email awaiting review is passed over, so a lead whose only email needs review gets an
        // empty email.
        val verifiedEmail = contacts.firstOrNull { it.type == ContactType.EMAIL && !it.needsReview }
        // Unlike the email, the first non-email contact is taken even when it awaits review.
        val phoneContact = contacts.firstOrNull { it.type != ContactType.EMAIL }
        return CreatorRecord(
            handle = handle,
            name = displayName,
            email = verifiedEmail?.normalized ?: "",
            phone = phoneContact?.display ?: "",
            source = contacts.joinToString(", ") { it.source.label }.ifEmpty { platform.label },
            rawText = rawText,
            // A name not read with confidence, or any contact awaiting review, keeps the lead reviewable.
            needsReview = !nameConfident || contacts.any { it.needsReview },
        )
    }
}
