package com.sylarel.betaagent

/**
 * What the username header of a profile screen tells us.
 */
data class ProfileHeader(
    val username: String,
    val displayName: String,
    val nameConfident: Boolean,
)
