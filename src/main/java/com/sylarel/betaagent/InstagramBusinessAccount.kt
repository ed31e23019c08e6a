package com.sylarel.betaagent

/**
 * Detected Instagram business account: its numeric id and username.
 */
data class InstagramBusinessAccount(val id: String, val username: String)
