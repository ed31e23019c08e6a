package com.sylarel.betaagent

/** A stored email contact row examined when dropping wrapped email tails. */
data class EmailTailRow(
    val id: Long, val creatorId: Long, val value: String,
    val platform: String, val user: String, val reviewFlag: Boolean,
)
