/*
 * Keeps running counters for a scanning session and stores them as one tab-separated string.
 * update folds one ScanOutcome into the stats and returns a changed copy. encode and decode
 * persist the result, but encode does not write lastProfileSkipped or lastCountedProfile, so
 * decoded values reset them to false and empty.
 */
package com.sylarel.betaagent

/**
 * Per-profile session counts, stored as a tab-separated string.
 */
data class SessionStats(
    val profilesInspected: Int = 0,
    val eligibleContacts: Int = 0,
    val newSaved: Int = 0,
    val updated: Int = 0,
    val duplicates: Int = 0,
    val skippedNoContact: Int = 0,
    val processingFailures: Int = 0,
    val lastContactAt: Long = 0L,
    val lastProfile: String = "",
    val lastProfileSkipped: Boolean = false,
    val sentToReview: Int = 0,
    val lastCountedProfile: String = "",
) {
    companion object {
        /**
         * Writes ten fields with sentToReview at index 8 and lastProfile last at index 9. Tabs in
         * the profile name become spaces so that decode still finds ten parts.
         */
        fun encode(stats: SessionStats): String = listOf(
            stats.profilesInspected,
            stats.eligibleContacts,
            stats.newSaved,
            stats.updated,
            stats.duplicates,
            stats.skippedNoContact,
            stats.processingFailures,
            stats.lastContactAt,
            stats.sentToReview,
            stats.lastProfile.replace('\t', ' '),
        ).joinToString("\t")

        /**
         * Null input (through !!), fewer than ten parts or a non-numeric field throws, and the
         * catch turns that into null. Parts past index 9 are ignored.
         */
        fun decode(value: String?): SessionStats? = try {
            val parts = value!!.split('\t')
            SessionStats(
                parts[0].toInt(), parts[1].toInt(), parts[2].toInt(), parts[3].toInt(),
                parts[4].toInt(), parts[5].toInt(), parts[6].toInt(), parts[7].toLong(),
                parts[9], false, parts[8].toInt(),
            )
        } catch (_: Throwable) {
            null
        }

        fun update(stats: SessionStats, outcome: ScanOutcome, at: Long): SessionStats {
            // A failed outcome only raises processingFailures and counts nothing else.
            if (outcome.processingError) return stats.copy(processingFailures = stats.processingFailures + 1)
            var next = stats
            val profileEvent = outcome.username.isNotEmpty() && (
                outcome.kind == ScanKind.PROFILE_DETECTED || outcome.kind == ScanKind.DATA_EXTRACTED
            )
            // A profile is counted once per run of consecutive outcomes for the same username,
            // compared ignoring case. Moving to a new profile clears lastCountedProfile, so its
            // first duplicate counts.
            if (profileEvent && !outcome.username.equals(next.lastProfile, ignoreCase = true)) {
                // Skipped means the profile was detected with no lead.
                val skipped = outcome.kind == ScanKind.PROFILE_DETECTED && outcome.lead == null
                next = next.copy(
                    profilesInspected = next.profilesInspected + 1,
                    skippedNoContact = next.skippedNoContact + if (skipped) 1 else 0,
                    lastProfile = outcome.username,
                    lastProfileSkipped = skipped,
                    lastCountedProfile = "",
                )
            }
            val durable = outcome.saveResult == SaveStatus.NEW || outcome.saveResult == SaveStatus.UPDATED
            // A skipped profile that later saves as NEW or UPDATED has its skip taken back, so it
            // is not counted as both.
            if (durable && next.lastProfileSkipped && outcome.username.equals(next.lastProfile, ignoreCase = true)) {
                next = next.copy(
                    skippedNoContact = next.skippedNoContact - 1,
                    lastProfileSkipped = false,
                )
            }
            // For example, lead username Ann gives the platform name, a colon, then "ann". The key
            // is empty when there is no lead or username.
            val profileKey = outcome.lead?.username?.lowercase()?.takeIf { it.isNotEmpty() }
                ?.let { "${outcome.platform.name}:$it" }.orEmpty()
            if (!outcome.lead?.review.isNullOrEmpty() || outcome.saveResult == SaveStatus.REVIEW_QUEUED) {
                next = next.copy(sentToReview = next.sentToReview + 1)
            }
            when (outcome.saveResult) {
                SaveStatus.NEW -> next = next.copy(
                    newSaved = next.newSaved + 1,
                    eligibleContacts = next.eligibleContacts + (outcome.lead?.contacts?.size ?: 0),
                    lastContactAt = at,
                    lastCountedProfile = profileKey,
                )
                SaveStatus.UPDATED -> next = next.copy(
                    updated = next.updated + 1,
                    eligibleContacts = next.eligibleContacts + (outcome.lead?.contacts?.size ?: 0),
                    lastContactAt = at,
                    lastCountedProfile = profileKey,
                )
                // NEW for key k followed by DUPLICATE for k only refreshes lastContactAt, so
                // duplicates stays unchanged. An empty key is always counted.
                SaveStatus.DUPLICATE -> if (profileKey.isNotEmpty() && profileKey == next.lastCountedProfile) {
                    next = next.copy(lastContactAt = at)
                } else {
                    next = next.copy(
                        duplicates = next.duplicates + 1,
                        lastContactAt = at,
                        lastCountedProfile = profileKey,
                    )
                }
                else -> Unit
            }
            return next
        }
    }
}
