package com.sylarel.betaagent

/**
 * Filter state for the leads list.
 *
 * Plain equality data class. Clearing the filter is `filter = LeadFilter()`.
 */
data class LeadFilter(
    val platform: Platform? = null,
    val hasEmail: Boolean = false,
    val hasPhone: Boolean = false,
    val hasWhatsapp: Boolean = false,
    val verifiedOnly: Boolean = false,
    val needsReviewOnly: Boolean = false,
    /** Free-text search. */
    val search: String = "",
    /** When non-null, only the leads whose ids are in this set are shown. */
    val ids: Set<Long>? = null,
) {
    // Active when anything differs from the default filter, ignoring surrounding whitespace in the search.
    fun isActive(): Boolean = copy(search = search.trim()) != LeadFilter()
}
