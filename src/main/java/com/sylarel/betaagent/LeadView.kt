package com.sylarel.betaagent

/** Lead + its contact rows, joined for display/export. */
data class LeadView(
    val id: Long,
    val platform: Platform,
    val username: String,
    val displayName: String,
    val profileUrl: String,
    val verification: Verification,
    val lastStatus: SaveStatus,
    val createdAt: Long,
    val updatedAt: Long,
    val contacts: List<ContactRow>,
    /** True when the lead is marked as a duplicate. */
    val duplicate: Boolean = false,
    /** Follower count as displayed on the profile. Empty if unknown. */
    val followers: String = "",
    /** Numeric follower count; 0 when unknown. */
    val followersCount: Long = 0,
    /** City / region this creator is based in. Empty when undetermined. */
    val creatorCity: String = "",
    val creatorRegion: String = "",
    /** Excerpt of the public bio. Empty if none captured. */
    val bioExcerpt: String = "",
    /** Profile picture URL. */
    val photoUrl: String = "",
) {
    /**
     * Display strings of the contacts with this type, kept in [contacts] order with duplicates
     * included; an empty list when none match.
     */
    fun values(type: ContactType): List<String> =
        contacts.filter { it.type == type }.map { it.display }
}
