package com.sylarel.betaagent

/**
 * A contact held for review, with the reason and when it was first and last seen.
 */
data class ReviewItem(
    val platform: Platform,
    val type: ContactType,
    val normalized: String,
    val display: String,
    val source: ContactSource,
    val reason: String,
    val firstSeen: Long,
    val lastSeen: Long
)
