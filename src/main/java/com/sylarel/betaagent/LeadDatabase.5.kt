package com.sylarel.betaagent

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper

class LeadDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, data.sheerDir("database").toPath().resolve("sheergrid.db").toString(), null, 14) {

    companion object {
        // Verification states that count a contact as confirmed.
        private val CONFIRMED_STATES = setOf("OCR_CONFIRMED", "SOURCE_CONFIRMED", "AUTO_CORRECTED", "IDENTITY_CONFIRMED", "API_CONFIRMED")
    }

    private class Evidence(
        val exact: Int,
        val repaired: Int,
        val exactSources: Int,
        val lastAt: Long,
        val glyph: Int,
        val exactBio: Int,
    )

    /** Outcome of reviewing one creator; [keptReason] is null when the creator ended up verified. */
    internal class ReviewOutcome(
        val keptReason: String?,
        val corrected: Boolean = false,
        val removed: Int = 0,
        val changed: Boolean = true,
    )

    /**
     * The review reads and then writes the same rows, so reviews on this helper run one at a time.
     */
    @Synchronized
    private fun reviewOne(id: Long, now: Long): ReviewOutcome {
        class Row(
            val type: String,
            val value: String,
            val review: String,
            val confidence: Double,
            val state: String,
            val checkedAt: Long,
            val reason: String,
            val source: String,
        )

        val db = writableDatabase
        /**
         * All reads and writes share one transaction. The early returns above the misread cleanup
         * end it without success, but nothing has been written by then.
         */
        db.beginTransaction()
        try {
            val creator = db.rawQuery(
                "SELECT platform, username, username_norm, verification, display_name FROM creators WHERE id=?",
                arrayOf(id.toString()),
            ).use { cursor ->
                if (cursor.moveToFirst()) listOf(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)) else null
            } ?: return ReviewOutcome("changed meanwhile")
            // Only creators still in NEEDS_REVIEW are reviewed. Anything else was moved on after
            // it was queued.
            if (creator[3] != "NEEDS_REVIEW") return ReviewOutcome("changed meanwhile")
            val platform = Platform.fromName(creator[0])
            // If the stored username_norm no longer matches the normalized username, contacts
            // cannot be tied to the creator, so the review stops with nothing written.
            if (creator[1].isBlank() || platform.normalizeUsername(creator[1]) != creator[2]) return ReviewOutcome("username not readable", changed = false)
            // Misread cleanup runs before contacts are loaded, so the rows below already reflect
            // its removals.
            val removed = resolveEmailMisreads(db, id, platform, creator[2], creator[4], now)
            val contacts = db.rawQuery(
                "SELECT type, value_norm, review_status, confidence, verification_status, last_checked_at, COALESCE(correction_reason, ''), source FROM contacts WHERE creator_id=?",
                arrayOf(id.toString()),
            ).use { cursor ->
                buildList { while (cursor.moveToNext()) add(Row(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getString(7))) }
            }
            if (contacts.isEmpty()) {
                // Commits any misread removals even though there is nothing left to judge.
                db.setTransactionSuccessful()
                return ReviewOutcome("need more evidence", removed = removed, changed = removed > 0)
            }
            // Three or more different emails from the contact dialog mean the contacts are mixed.
            val riot = contacts.filter { it.type == "EMAIL" && it.source == "CONTACT_DIALOG" }.map { it.value }.toSet().size >= 3
            // Each judged contact adds its final state here. The creator is verified only if every
            // entry is a confirmed state.
            val fates = mutableListOf<String>()
            var changes = removed > 0
            contacts.forEach { contact ->
                // API-confirmed contacts keep their verdict and count as confirmed.
                if (contact.state == "API_CONFIRMED") { fates += contact.state; return@forEach }
                // An email cut off at its tail is incomplete: put it back on review, or to conflict review when it is
                // shared. This runs before the OK short-circuit, so it also catches contacts already marked OK.
                if (contact.type == ContactType.EMAIL.name && ContactExtractor.isEmailTail(contact.value)) {
                    // A shared fragment goes to conflict review and keeps its existing reason
                    // instead of the fragment flag.
                    val toHuman = contact.review == "SHARED"
                    val next = if (toHuman) "CONFLICT_REVIEW" else "NEEDS_MORE_EVIDENCE"
                    val review = if (toHuman) "SHARED" else "NEEDS_REVIEW"
                    val flag = if (toHuman) contact.reason else "incomplete email fragment"
                    // One audit row per email, not per pass.
                    val audited = DatabaseUtils.longForQuery(
                        db,
                        "SELECT COUNT(*) FROM contact_audit WHERE creator_id=? AND type='EMAIL' AND value_norm=? AND action='FLAGGED_FRAGMENT'",
                        arrayOf(id.toString(), contact.value),
                    ) > 0
                    // Only write when something changes.
                    val needsUpdate = contact.review != review || contact.state != next ||
                        contact.confidence > 0.5 || contact.reason != flag ||
                        contact.checkedAt == 0L
                    // MIN means confidence can only be lowered to 0.5, never raised.
                    if (needsUpdate) {
                        db.execSQL(
                            "UPDATE contacts SET review_status=?, verification_status=?, confidence=MIN(confidence, 0.5), correction_reason=?, last_checked_at=? WHERE creator_id=? AND type='EMAIL' AND value_norm=?",
                            arrayOf(review, next, flag, now, id, contact.value),
                        )
                    }
                    if (!audited) creatorAudit(db, id, platform.name, creator[2], ContactType.EMAIL.name, contact.value, "FLAGGED_FRAGMENT", now)
                    changes = changes || needsUpdate || !audited
                    fates += next
                    return@forEach
                }
                // OK contacts add no fate, so they never block verification. If every contact is
                // OK, fates stays empty and the creator is verified.
                if (contact.review == "OK") return@forEach
                val ev = evidence(db, id, contact.type, contact.value)
                // Already checked and no new evidence since: skip it.
                if (contact.state == "NEEDS_MORE_EVIDENCE" && contact.checkedAt > 0 && ev.lastAt <= contact.checkedAt) {
                    fates += contact.state
                    return@forEach
                }
                // A conflict means the contact is shared, or the same value belongs to another
                // creator on the same platform.
                val conflict = if (contact.review == "SHARED") true else DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM contacts c JOIN creators other ON other.id=c.creator_id WHERE c.type=? AND c.value_norm=? AND c.creator_id<>? AND other.platform=?",
                    arrayOf(contact.type, contact.value, id.toString(), platform.name),
                ) > 0
                // A pending register row for the same value also forces conflict review. Its
                // reason then reads as an unlinked contact rather than MIXED_CONTACTS.
                val openRegisterRow = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contact_review WHERE platform=? AND type=? AND value_norm=?", arrayOf(platform.name, contact.type, contact.value)) > 0
                val type = ContactType.entries.firstOrNull { it.name == contact.type }
                // Order matters because the first match wins. Conflicts come before validity and
                // evidence, so a shared value is never confirmed. With exact=1 and exactSources=2
                // the result is SOURCE_CONFIRMED, not AUTO_CORRECTED.
                val next = when {
                    riot && contact.type == ContactType.EMAIL.name -> "CONFLICT_REVIEW"
                    conflict || openRegisterRow -> "CONFLICT_REVIEW"
                    type == null -> "INVALID"
                    !CompleteFieldGate.complete(ContactCandidate(type, contact.value, contact.value, ContactSource.IMPORTED, contact.confidence, true)) -> "INVALID"
                    ev.exact >= 1 && ev.exactSources >= 2 -> "SOURCE_CONFIRMED"
                    ev.exact >= 2 -> "OCR_CONFIRMED"
                    // The same reading in several frames with no letter copy elsewhere: a dropped emoji/logo,
                    // accepted when the email matches the creator.
                    type == ContactType.EMAIL && ev.glyph >= 2 && !hasLetterCopy(db, id, contact.value) && identityMatch(contact.value, creator[1], creator[4]) -> "AUTO_CORRECTED"
                    // A clean exact bio read of an email that matches the creator's username or name.
                    type == ContactType.EMAIL && ev.exactBio >= 1 && ev.repaired == 0 && ev.glyph == 0 && identityMatch(contact.value, creator[1], creator[4]) -> "IDENTITY_CONFIRMED"
                    // One exact read confirms a value only when a repaired reading exists or the
                    // stored confidence is below 0.8.
                    ev.exact >= 1 && (ev.repaired >= 1 || contact.confidence < 0.8) -> "AUTO_CORRECTED"
                    else -> "NEEDS_MORE_EVIDENCE"
                }
                val reason = when (next) {
                    "SOURCE_CONFIRMED" -> "same value read exactly on ${ev.exactSources} different screens"
                    "OCR_CONFIRMED" -> "same value read exactly in ${ev.exact} separate frames"
                    "IDENTITY_CONFIRMED" -> "read cleanly; email name matches the creator's username or name"
                    "AUTO_CORRECTED" -> if (ev.exact >= 1) "OCR-repaired reading confirmed by an exact read" else "emoji/logo read as a letter dropped; same reading in ${ev.glyph} frames"
                    "CONFLICT_REVIEW" -> if (!riot && !conflict) "same value waiting as unlinked contact" else "MIXED_CONTACTS"
                    "INVALID" -> "incomplete value"
                    else -> "only ${ev.exact} exact read(s)"
                }
                val passed = next in CONFIRMED_STATES
                // A confirmed contact is always rewritten and audited again. It is then marked OK,
                // so the next pass skips it at the OK check.
                if (passed || next != contact.state || reason != contact.reason || contact.checkedAt <= 0 || ev.lastAt > contact.checkedAt) {
                    changes = true
                    val review = if (passed) ", review_status='OK', verified_at=?" else ""
                    val where = " WHERE creator_id=? AND type=? AND value_norm=?"
                    if (passed) {
                        // now is bound twice, once for last_checked_at and once for verified_at,
                        // to match the placeholder order built from $review and $where.
                        db.execSQL(
                            "UPDATE contacts SET verification_status=?, correction_reason=?, last_checked_at=?$review$where",
                            arrayOf(next, reason, now, now, id, contact.type, contact.value),
                        )
                        // Audit entry for the confirmation.
                        db.execSQL(
                            "INSERT INTO contact_audit (creator_id, platform, username_norm, type, value_norm, action, source, at) VALUES (?,?,?,?,?,?,?,?)",
                            arrayOf(id, platform.name, creator[2], contact.type, contact.value, next, "AUTO_CORRECT", now),
                        )
                    } else db.execSQL(
                        "UPDATE contacts SET verification_status=?, correction_reason=?, last_checked_at=?$where",
                        arrayOf(next, reason, now, id, contact.type, contact.value),
                    )
                }
                fates += next
            }
            val kept = fates.filter { it !in CONFIRMED_STATES }
            // An empty fates list also passes this check, so a creator whose contacts were all OK
            // becomes VERIFIED.
            if (kept.isEmpty()) db.execSQL("UPDATE creators SET verification=? WHERE id=?", arrayOf("VERIFIED", id))
            db.setTransactionSuccessful()
            // The reported reason follows a fixed priority: conflict review, then invalid, then
            // need more evidence.
            val reason = when { kept.isEmpty() -> null; kept.contains("CONFLICT_REVIEW") -> "conflict review"; kept.contains("INVALID") -> "invalid"; else -> "need more evidence" }
            // The outcome counts as changed whenever the creator was verified, because the creator
            // row was updated even if no contact row was.
            return ReviewOutcome(reason, corrected = reason == null && (fates.contains("AUTO_CORRECTED") || removed > 0), removed = removed, changed = changes || reason == null)
        } finally { db.endTransaction() }
    }

}
