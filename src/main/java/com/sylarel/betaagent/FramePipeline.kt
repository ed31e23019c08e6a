package com.sylarel.betaagent

/**
 * One frame's recognized text goes through [process], the optional [gate],
 * [blockLead] and [save], and comes out carrying a fixed-vocabulary summary.
 * The summary names platform/status only; data values leave through [save],
 * never through the message. A failure while processing or saving is caught
 * here and becomes a value-free outcome so capture cannot die on one frame.
 *
 * [review] is the enqueue hook for frames without a lead: their review
 * contacts are handed over, marked as unlinked when the scan gave no link
 * reason, so they land in "Needs review".
 */
class FramePipeline(
    private val process: (String, Long) -> ScanOutcome,
    private val review: (Platform, List<ContactCandidate>, String) -> Int = { _, _, _ -> 0 },
    private val gate: CompleteFieldGate? = null,
    private val blockLead: (LeadCandidate) -> String? = { null },
    private val save: (LeadCandidate) -> SaveReport,
) {
    // edgeLines is only handed to the gate; with no gate it has no effect.
    fun handle(text: String, now: Long, edgeLines: List<String> = emptyList()): ScanOutcome {
        val base = try {
            process(text, now)
        } catch (e: Exception) {
            // Fixed string only: the exception class is a type, not frame data.
            return ScanOutcome(
                ScanKind.NO_TEXT,
                "Frame skipped: it could not be processed (${e.javaClass.simpleName}). Capture continues.",
                processingError = true,
            )
        }
        // screened stays null when there is no base lead or no gate. A gate result without a lead
        // falls back to the base lead, so the gate never turns a lead into no lead.
        val screened = base.lead?.let { gate?.filter(it, now, edgeLines) }
        val lead = screened?.lead ?: base.lead
        if (lead == null) {
            val snapshot = base.contacts
            // With no lead and no review contacts, the base outcome is returned unchanged and
            // nothing is enqueued.
            if (snapshot.isNotEmpty()) {
                try {
                    val added = review(
                        base.platform,
                        snapshot,
                        base.unattributedReason.ifEmpty { "UNLINKED" },
                    )
                    // An added count of 0 is reported as already queued rather than as a failure.
                    return base.copy(
                        saveResult = SaveStatus.REVIEW_QUEUED,
                        message = "Sent to review, not linked to any creator" +
                            if (added == 0) " (already in the review queue)." else ".",
                    )
                } catch (e: Exception) {
                    // A review-queue failure uses the same value-free message as a save failure.
                    return base.copy(
                        message = "Not saved: the on-device database refused the write " +
                            "(${e.javaClass.simpleName}). Capture continues.",
                        processingError = true,
                    )
                }
            }
            return base
        }
        val who = if (lead.username.isEmpty()) "${lead.platform.label} contact (no readable creator)"
        else "${lead.platform.label} @${lead.username}"
        // A blocked lead is discarded before persist — nothing is saved — and
        // the block reason becomes the message.
        val blocked = blockLead(lead)
        if (blocked != null) {
            return base.copy(lead = lead, saveResult = SaveStatus.SKIPPED, message = blocked)
        }
        return try {
            val report = save(lead)
            // Text only appears when the gate ran. Each part carries its own leading space, so
            // zero counts add nothing. For example, pending 2 and edge 0 gives " 2 contact(s) kept
            // in Needs review until a second frame confirms them."
            val pendingNote = screened?.let { r ->
                buildString {
                    if (r.pending > 0) {
                        append(" ").append(r.pending)
                            .append(" contact(s) kept in Needs review until a second frame confirms them.")
                    }
                    if (r.edge > 0) {
                        append(" ").append(r.edge)
                            .append(" contact(s) touch the screen edge and may be cut off, so they stay in Needs review.")
                    }
                }
            } ?: ""
            // Shared-contact note only when a contact is actually used by
            // more than one creator — never on single-owner captures.
            val sharedNote = if (report.sharedContacts > 0) {
                " A contact is also used by another creator, so both are marked Needs review."
            } else ""
            val summary = when (report.status) {
                SaveStatus.NEW -> "New: saved $who.$sharedNote"
                SaveStatus.UPDATED -> "Existing record updated: $who.$sharedNote"
                SaveStatus.DUPLICATE -> "Duplicate skipped: $who is already saved with these details."
                SaveStatus.NOT_QUALIFIED -> "No eligible business contact found — skipped."
                SaveStatus.REVIEW_QUEUED -> "Sent to review, not linked to any creator: $who."
                SaveStatus.SKIPPED -> "Skipped: $who is excluded by the admin capture filter."
            }
            // Suppressed for REVIEW_QUEUED because that summary already names the review hand-off.
            val reviewNote = if (report.status == SaveStatus.REVIEW_QUEUED || lead.review.isEmpty()) ""
            else " Other addresses on screen were sent to review."
            // A negative id from the save report is reported as 0, for example -1 becomes 0.
            val creatorId = report.creatorId.coerceAtLeast(0L)
            base.copy(
                lead = lead,
                saveResult = report.status,
                savedCreatorId = creatorId,
                message = summary + reviewNote + pendingNote,
                saveStatus = summary,
                pendingConfirmation = screened?.pending ?: 0,
            )
        } catch (e: Exception) {
            base.copy(
                message = "Not saved: the on-device database refused the write " +
                    "(${e.javaClass.simpleName}). Capture continues.",
                processingError = true,
            )
        }
    }
}
