package com.sylarel.betaagent

/**
 * Outcome counts of one automatic review pass.
 * `kept` counts candidates by their label; `apiStopped` is empty unless the
 * API checks stopped early.
 */
data class AutoReviewResult(
    val pending: Int,
    val checked: Int,
    val verified: Int,
    val kept: Map<String, Int>,
    val unlinked: Int,
    val cancelled: Boolean,
    val corrected: Int = 0,
    val merged: Int = 0,
    val misreadsRemoved: Int = 0,
    val apiChecked: Int = 0,
    val apiConfirmed: Int = 0,
    val apiCorrected: Int = 0,
    val apiAdded: Int = 0,
    val apiStopped: String = "",
    val unchanged: Int = 0,
)
