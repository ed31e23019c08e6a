package com.sylarel.betaagent.location

/**
 * startedAtMs defaults to construction time, but begin replaces it with the time of the begin
 * call.
 */
data class SylarelScanTarget(
    val creatorId: String,
    val instagramHandle: String,
    val scanSessionId: String,
    val startedAtMs: Long = System.currentTimeMillis(),
)
