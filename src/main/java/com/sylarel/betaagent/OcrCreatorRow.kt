package com.sylarel.betaagent

/** A stored creator row compared when merging duplicate creators read by OCR. */
data class OcrCreatorRow(
    val id: Long,
    val platform: String,
    val user: String,
    val name: String,
    val followers: String,
    val verified: Boolean,
)
