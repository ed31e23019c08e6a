/*
 * Holds the outcome of saving a creator, with counts of added and shared contacts and any reopened
 * records.
 */
package com.sylarel.betaagent

data class SaveReport(
    val status: SaveStatus,
    val creatorId: Long,
    val addedContacts: Int = 0,
    val sharedContacts: Int = 0,
    val reopened: Boolean = false,
    val reopenedOthers: List<Long> = emptyList()
)
