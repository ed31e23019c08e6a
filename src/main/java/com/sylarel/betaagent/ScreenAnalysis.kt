/*
 * Holds one screen's likelihood flags for Instagram, a profile and a contact panel, plus the text
 * fields read from it.
 */
package com.sylarel.betaagent

data class ScreenAnalysis(
    val instagramLikely: Boolean,
    val profileLikely: Boolean,
    val contactPanelLikely: Boolean,
    val username: String,
    val displayName: String,
    val displayNameConfident: Boolean,
    val email: String,
    val phone: String
)
