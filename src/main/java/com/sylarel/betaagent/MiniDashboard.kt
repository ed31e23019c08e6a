package com.sylarel.betaagent

import kotlin.math.roundToInt

object MiniDashboard {
    const val TITLE = "SYLAREL CREATOR DASHBOARD"
    const val SUBTITLE = "LIVE CREATOR DATABASE"
    const val AUTO_LABEL = "AUTO REVIEW"
    /** Column headers of the live creator table. */
    val COLUMNS = listOf("Creator Name", "Followers", "Instagram Username", "Email")
    const val STATUS_VERIFIED = "Verified"
    const val STATUS_ONE_READ = "1 Read"
    const val STATUS_DUPLICATE = "Duplicate"
    const val STATUS_COPY = "Copy"
    const val STATUS_INCOMPLETE = "Incomplete"
    const val STATUS_REVIEW = "Needs Review"
    const val STATUS_SAVED = "Saved"

    /** Builds the user-facing summary of an auto review run; null means the run failed. */
    fun autoReviewSummary(r: AutoReviewResult?): String = when {
        r == null -> "Auto review failed. Nothing was changed: tap AUTO REVIEW to try again."
        // The summary is skipped only when nothing is pending and nothing is unlinked. A run that
        // checked zero of several pending still gets the full summary.
        r.pending == 0 && r.unlinked == 0 -> "Auto review: no creators are waiting for review."
        else -> {
            // kept maps a reason to its count; the total is reported first and the per-reason
            // counts follow in map order.
            val kept = r.kept.values.sum()
            buildString {
                append("Auto review checked ${r.checked} of ${r.pending}: ${r.verified} verified " +
                    "(${r.corrected} OCR-corrected), $kept kept for review")
                if (r.kept.isNotEmpty()) {
                    append(" (" + r.kept.entries.joinToString(", ") { "${it.value} ${it.key}" } + ")")
                }
                append(".")
                if (r.unchanged > 0) append(" ${r.unchanged} had no new reading since the last " +
                    "review; capturing those profiles again adds one.")
                if (r.unlinked > 0) append(" ${r.unlinked} unlinked contact(s) still need you.")
                if (r.apiChecked > 0) append(" Instagram API: ${r.apiChecked} checked, " +
                    "${r.apiConfirmed} confirmed, ${r.apiCorrected} corrected, ${r.apiAdded} added.")
                if (r.apiStopped.isNotEmpty()) append(" Instagram check paused (${r.apiStopped}); " +
                    "the rest used saved evidence only.")
                if (r.merged > 0) append(" ${r.merged} duplicate creator(s) merged " +
                    "(same name and email, username one letter apart).")
                if (r.misreadsRemoved > 0) append(" ${r.misreadsRemoved} misread email copy(ies) " +
                    "removed.")
                append(" Other creators sharing an email are never merged automatically.")
                if (r.cancelled) append(" Stopped early: tap AUTO REVIEW to continue.")
            }
        }
    }
    /**
     * limited() keeps up to 6 rows while only 4 fit, so the last 2 are reached by scrolling.
     */
    const val MAX_ROWS = 6
    const val VISIBLE_ROWS = 4
    /** The list is sized for exactly VISIBLE_ROWS and scrolls for the rest. */
    const val ROW_HEIGHT_DP = 34
    /**
     * 4 visible rows × 34 dp is 136, so the list is one dp taller than VISIBLE_ROWS rows.
     */
    const val LIST_HEIGHT_DP = 137
    const val NUMBER_COLUMN = "#"

    /** Relative shares for # / Creator Name / Followers / Username / Email,
     *  fitted to the available width so header and data cells
     *  render in the same proportions. */
    private val BASE_COLUMN_WIDTHS_DP = intArrayOf(28, 96, 58, 102, 118)

    fun columnWidthsPx(availablePx: Int, density: Float): IntArray {
        // Each column keeps at least 1 px even at tiny densities.
        val base = BASE_COLUMN_WIDTHS_DP.map { (it * density.toDouble()).roundToInt().coerceAtLeast(1) }.toIntArray()
        val sum = base.sum()
        // When the width can't hold the density-scaled base widths, those are returned unscaled,
        // so columns never shrink below them and the row may overflow.
        if (availablePx <= sum) return base
        // Scales every column by availablePx / sum. At density 1.0 the base sum is 402, so with
        // 804 px each column doubles.
        val fitted = base.map { (it.toDouble() * availablePx / sum).roundToInt().coerceAtLeast(1) }.toIntArray()
        // Rounding each share can leave the total a few pixels off. The last (Email) column
        // absorbs the difference so the widths sum to exactly availablePx.
        fitted[fitted.lastIndex] += availablePx - fitted.sum()
        return fitted
    }

    /** One-based row number for a list position. */
    fun rowNumber(position: Int) = (position + 1).toString()

    const val NONE = "—"

    enum class LiveStatus(val label: String) {
        COLLECTING("Running"), PAUSED("Paused"), STOPPED("Stopped"),
        PERMISSION_REQUIRED("Permission required"), ERROR("Error"),
    }

    data class Card(val label: String, val value: Int)

    data class Row(
        val id: Long,
        val name: String,
        val username: String,
        /** Compact contact kinds. */
        val contactTypes: String,
        val needsReview: Boolean,
        val updatedAt: Long,
        /** One line per contact. */
        val contact: String = contactTypes,
        val email: String = NONE,
        val phone: String = NONE,
        val followers: String = NONE,
        /** One of the STATUS_* evidence labels. */
        val status: String = STATUS_SAVED,
    )

    /** Status labels for a creator row, most specific first:
     *  - Duplicate: a contact is shared with another record and the lead
     *    is marked as a duplicate;
     *  - Copy: a contact shared with another record;
     *  - Incomplete: an unconfirmed contact read with confidence below 0.8;
     *  - 1 Read: any other unconfirmed contact;
     *  - Incomplete: flagged for review with every contact confirmed;
     *  - Verified / Saved: not flagged for review, depending on the
     *    lead's verification state. */
    fun row(l: LeadView): Row {
        val contacts = l.contacts
        /**
         * One non-"OK" contact flags the whole row, even when the lead itself is verified.
         */
        val needsReview = l.verification == Verification.NEEDS_REVIEW ||
            contacts.any { it.reviewStatus != "OK" }
        val status = when {
            // Reaching this branch means the lead isn't NEEDS_REVIEW and every contact is "OK".
            !needsReview -> if (l.verification == Verification.VERIFIED) STATUS_VERIFIED else STATUS_SAVED
            // This must come before the Copy check, since both need a SHARED contact and Duplicate
            // is the more specific label.
            contacts.any { it.reviewStatus == "SHARED" } && l.duplicate -> STATUS_DUPLICATE
            contacts.any { it.reviewStatus == "SHARED" } -> STATUS_COPY
            // A contact confirmed as "OK" never counts here, whatever its confidence.
            contacts.any { it.reviewStatus != "OK" && it.confidence < 0.8 } -> STATUS_INCOMPLETE
            contacts.any { it.reviewStatus != "OK" } -> STATUS_ONE_READ
            else -> STATUS_INCOMPLETE
        }
        /**
         * Blank names and usernames get placeholder text instead of an empty cell, and usernames
         * gain an "@" prefix.
         */
        return Row(
            id = l.id,
            name = l.displayName.trim().ifEmpty { "Name not captured" },
            username = if (l.username.isBlank()) "username not captured" else "@${l.username}",
            contactTypes = contacts
                .map { it.type }
                .distinct()
                .sortedBy { it.displayRank }
                .joinToString(" + ") { it.label }
                .ifEmpty { "No contact stored" },
            needsReview = needsReview,
            updatedAt = l.updatedAt,
            contact = contactCell(l.contacts),
            email = valuesOf(l.contacts, ContactType.EMAIL),
            phone = valuesOf(l.contacts, ContactType.WHATSAPP, ContactType.PHONE),
            followers = l.followers.ifEmpty { NONE },
            status = status,
        )
    }

    /** Contacts of the given types, ordered by type display rank, one per line. */
    fun valuesOf(contacts: List<ContactRow>, vararg types: ContactType): String =
        contacts.filter { it.type in types }
            .sortedBy { it.type.displayRank }
            .joinToString("\n") { it.display }
            .ifEmpty { NONE }

    /** Keeps at most MAX_ROWS rows. */
    fun limited(rows: List<Row>) = rows.take(MAX_ROWS)

    /** Contacts ordered by type display rank, one per line. */
    fun contactCell(contacts: List<ContactRow>): String {
        val sorted = contacts.sortedBy { it.type.displayRank }
        if (sorted.isEmpty()) return "No contact stored"
        return sorted.joinToString("\n") { it.display }
    }

    /** Two-line text form of a row. */
    fun rowText(r: Row) =
        "${r.name} · ${r.username}\n${r.contact.replace('\n', ' ')} · ${r.status}"

    fun cards(stats: SessionStats, total: Int, needsReview: Int) = listOf(
        Card("Total Saved Creators", total),
        Card("New Records", stats.newSaved),
        Card("Duplicates", stats.duplicates),
        Card("Needs Review", needsReview),
    )

    /**
     * Two lines: session counters first, then totals stored on the device.
     */
    fun summary(stats: SessionStats, total: Int, needsReview: Int) =
        "This session: ${stats.newSaved} saved new, ${stats.updated} updated • " +
            "${stats.duplicates} duplicates • ${stats.skippedNoContact} no eligible contact " +
            "(not saved) • ${stats.processingFailures} capture errors\n" +
            "Saved on this device: $total • Needs review: $needsReview"

    /** The controlled capture-to-storage status shown to the user. */
    fun liveStatus(phase: CapturePhase): LiveStatus = when (phase) {
        CapturePhase.CAPTURING, CapturePhase.STARTING -> LiveStatus.COLLECTING
        CapturePhase.PAUSED -> LiveStatus.PAUSED
        // WAITING_PERMISSION is shown as Stopped, not as Permission required.
        CapturePhase.STOPPED, CapturePhase.WAITING_PERMISSION -> LiveStatus.STOPPED
        CapturePhase.PERMISSION_REQUIRED -> LiveStatus.PERMISSION_REQUIRED
        CapturePhase.ERROR -> LiveStatus.ERROR
    }
}
