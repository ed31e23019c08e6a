/*
 * Pairs each save status with a short human-readable label string.
 */
package com.sylarel.betaagent

enum class SaveStatus(val label: String) {
    NEW("New"),
    UPDATED("Updated"),
    DUPLICATE("Duplicate"),
    NOT_QUALIFIED("Not saved"),
    REVIEW_QUEUED("Sent to review"),
    SKIPPED("Skipped")
}
