package com.sylarel.betaagent

/**
 * label holds the display text, so NEEDS_REVIEW shows as "Needs review".
 */
enum class Verification(val label: String) { DETECTED("Detected"), NEEDS_REVIEW("Needs review"), VERIFIED("Verified") }
