package com.sylarel.betaagent

// A stored contact row read when reviewing a single lead.
data class ReviewOneRow(
    val type: String, val value: String, val review: String,
    val confidence: Double, val state: String, val checkedAt: Long,
    val reason: String, val source: String,
)
