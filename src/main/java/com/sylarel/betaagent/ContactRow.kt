package com.sylarel.betaagent

/**
 * One stored contact row together with when it was detected and its review status.
 */
data class ContactRow(
    val type: ContactType,
    val normalized: String,
    val display: String,
    val source: ContactSource,
    val detectedAt: Long,
    val confidence: Double,
    val reviewStatus: String,
)
