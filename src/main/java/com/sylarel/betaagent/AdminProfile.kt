package com.sylarel.betaagent

/**
 * As a data class, equality and copy cover every field, mustChangePassword included.
 */
data class AdminProfile(
    val loginId: String,
    val name: String,
    val phone: String,
    val email: String,
    val adminName: String,
    val mustChangePassword: Boolean,
)
