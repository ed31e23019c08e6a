package com.sylarel.betaagent

/**
 * A single extracted contact value: its [type], the [normalized] form, the
 * [display] form, where it was captured, and how much it can be trusted.
 */
data class ContactCandidate(
    val type: ContactType,
    val normalized: String,
    val display: String,
    val source: ContactSource,
    val confidence: Double,
    val needsReview: Boolean,
    val glyphDropped: Boolean = false,
)
