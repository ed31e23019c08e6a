package com.sylarel.betaagent

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Device-local CRM. Each contact carries source + detected_at so a lead's provenance
 * is always traceable. Upserts by normalized username; partial success is kept (a lead with some
 * valid contacts is stored even if others went to review). Writes are synchronized so concurrent
 * calls can't race.
 */
class LeadDatabase(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, VERSION) {

    /** Upsert one lead. [now] is passed in so tests can control time. */
    @Synchronized
    fun save(lead: LeadCandidate, now: Long): SaveReport {
        val username = lead.platform.normalizeUsername(lead.username)
        // Follower counts are kept for Instagram leads only.
        val followers = if (lead.platform == Platform.INSTAGRAM) lead.followers else ""

        // Review contacts are queued regardless of what happens next, so count them once, up front.
        val fromExports = if (lead.review.isEmpty()) 0
            else queueForReview(
                lead.platform,
                lead.review,
                lead.reviewReason.ifEmpty { "AMBIGUOUS" },
                now,
            )

        // Review contacts were already counted in fromExports above.
        if (username.isEmpty()) {
            // No readable username → can't key a CRM record. Any contacts we DID read are kept for
            // manual review rather than discarded (REVIEW_QUEUED, not NOT_QUALIFIED).
            if (lead.contacts.isEmpty() && lead.review.isEmpty()) {
                return SaveReport(SaveStatus.NOT_QUALIFIED, -1)
            }
            val queued = if (lead.contacts.isEmpty()) 0
                else queueForReview(lead.platform, lead.contacts, "USERNAME_UNREADABLE", now)
            // Example: two review contacts queued up front plus three contacts queued here report
            // 5.
            return SaveReport(SaveStatus.REVIEW_QUEUED, -1, fromExports + queued)
        }
        // Only review contacts: there is no saved contact, so no creator record is touched.
        if (lead.contacts.isEmpty() && lead.review.isNotEmpty()) {
            return SaveReport(SaveStatus.REVIEW_QUEUED, -1, fromExports)
        }

        val db = writableDatabase
        db.beginTransaction()
        try {
            var creatorId = findCreator(db, lead.platform, username)
            val isNew = creatorId < 0
            // A creator is created only together with a contact to save, never on a bare username.
            if (isNew) {
                // Reached for a new creator with no contacts to save. Returning inside the try
                // leaves the transaction unmarked, so nothing is committed.
                if (username.isEmpty() || lead.contacts.isEmpty()) {
                    return SaveReport(SaveStatus.NOT_QUALIFIED, -1)
                }
                // A concurrent-writer race (another capture created the row between the lookup above
                // and this insert) makes the insert a no-op and returns -1; adopt the existing row
                // instead of scoping later updates to a phantom id.
                creatorId = db.insertWithOnConflict(
                    "creators", null,
                    ContentValues().apply {
                        put("platform", lead.platform.name)
                        put("username", username)
                        put("username_norm", username)
                        // A fragment or handle must never become the displayed name.
                        put("display_name", lead.displayName.trim().takeIf(DisplayNames::plausible) ?: "")
                        put("profile_url", lead.profileUrl)
                        // A new creator always starts out needing review.
                        put("verification", Verification.NEEDS_REVIEW.name)
                        put("last_status", SaveStatus.NEW.name)
                        put("created_at", now)
                        put("updated_at", now)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                ).takeIf { it != -1L } ?: findCreator(db, lead.platform, username)
            }
            // Read before the contact loop, which can overwrite this creator's verification.
            // reverifyNeeded compares against this value. For a creator inserted just above it is
            // NEEDS_REVIEW.
            val previousVerification = db.rawQuery(
                "SELECT verification FROM creators WHERE id=?",
                arrayOf(creatorId.toString()),
            ).use { cursor ->
                cursor.moveToFirst()
                Verification.valueOf(cursor.getString(0))
            }
            val previousFollowers = db.rawQuery(
                "SELECT followers FROM creators WHERE id=?",
                arrayOf(creatorId.toString()),
            ).use { cursor ->
                cursor.moveToFirst()
                cursor.getString(0)
            }

            var added = 0                       // contacts newly stored this capture
            var shared = 0                      // repeated-number shares flagged
            val reopened = linkedSetOf<Long>()  // other creators whose verification we reopened
            // Holds this capture's email candidates, including ones that need review, alongside
            // the creator's stored emails.
            val acceptedEmails = lead.contacts.filter { it.type == ContactType.EMAIL }
                .map { it.normalized }
                .plus(
                    db.rawQuery(
                        "SELECT value_norm FROM contacts WHERE creator_id=? AND type='EMAIL'",
                        arrayOf(creatorId.toString()),
                    ).use { cursor ->
                        buildList<String> { while (cursor.moveToNext()) add(cursor.getString(0)) }
                    },
                )
            lead.contacts.forEach { c ->
                // An OCR fragment of a sibling email that still needs review is skipped.
                if (c.type == ContactType.EMAIL &&
                    c.needsReview &&
                    isEmailTailFragment(c.normalized, acceptedEmails)
                ) {
                    return@forEach
                }
                // Once the same address arrives from another surface, it is no longer ambiguous.
                db.delete(
                    "contact_review",
                    "platform=? AND type=? AND value_norm=?",
                    arrayOf(lead.platform.name, c.type.name, c.normalized),
                )
                // The per-type cap never refuses an already-stored same-type value: it passes
                // through the existing row being merged, and is queued for review only when
                // genuinely NEW.
                val cap = when (c.type) {
                    ContactType.EMAIL -> 4
                    ContactType.PHONE, ContactType.WHATSAPP -> 3
                }
                // The count excludes the value itself, so this is true when other same-type values
                // already fill the cap. Example: four other emails are stored and a fifth arrives.
                // It is queued as EXTRA_CONTACT unless that fifth address is itself already
                // stored.
                val alreadyStored = DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM contacts WHERE creator_id=? AND type=? AND value_norm<>?",
                    arrayOf(creatorId.toString(), c.type.name, c.normalized),
                ) >= cap
                if (alreadyStored && !findContact(db, creatorId, c)) {
                    queueForReview(lead.platform, listOf(c), "EXTRA_CONTACT", now)
                    return@forEach
                }
                // The same contact read again from this creator: record the read; the existing row
                // is kept and only its detected_at is refreshed below.
                if (findContact(db, creatorId, c)) recordRead(db, creatorId, c, now)
                // If a row for this creator, type and value is already stored, the insert returns
                // -1 and the value is merged below. Only a new row counts toward added.
                val inserted = db.insertWithOnConflict(
                    "contacts", null, contactValues(creatorId, c, now), SQLiteDatabase.CONFLICT_IGNORE,
                )
                // The read was already recorded before the insert attempt, so this branch only
                // refreshes detected_at and may clear review.
                if (inserted == -1L) {
                    // CONFLICT_IGNORE preserved the original read; only SEEN becomes current.
                    db.execSQL(
                        "UPDATE contacts SET detected_at=? WHERE creator_id=? AND type=? AND value_norm=?",
                        arrayOf(now, creatorId, c.type.name, c.normalized),
                    )
                    // Only a read that needs no review may clear an existing review state.
                    if (!c.needsReview) db.execSQL(
                        "UPDATE contacts SET review_status='OK', verification_status='OCR_CONFIRMED' " +
                            // Scoped to this creator so another creator's open review of the same
                            // value stays open.
                            "WHERE creator_id=? AND type=? AND value_norm=? AND review_status='NEEDS_REVIEW'",
                        arrayOf(creatorId, c.type.name, c.normalized),
                    )
                    return@forEach
                }
                added++
                audit(db, creatorId, c.type, c.normalized, "ADDED", c.source.name, now)
                // Recorded after ADDED, so the first read of a new row follows its ADDED entry.
                recordRead(db, creatorId, c, now)
                val elsewhere = DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM contacts WHERE type=? AND value_norm=? AND creator_id<>?",
                    arrayOf(c.type.name, c.normalized, creatorId.toString()),
                )
                if (elsewhere > 0) {
                    shared++
                    // Reopen any already-Verified creator that shares the contact.
                    audit(db, creatorId, c.type, c.normalized, "SHARED_FLAGGED", c.source.name, now)
                    // Collected before the two updates below. The creators update sets every
                    // holder of this value to NEEDS_REVIEW, so the VERIFIED filter would then
                    // match nothing. The linked set drops a creator reached through several shared
                    // contacts and keeps first-seen order.
                    db.rawQuery(
                        "SELECT c.creator_id FROM contacts c JOIN creators cr ON cr.id=c.creator_id " +
                            "WHERE c.type=? AND c.value_norm=? AND c.creator_id<>? AND cr.verification=? " +
                            "ORDER BY c.creator_id",
                        arrayOf(c.type.name, c.normalized, creatorId.toString(), Verification.VERIFIED.name),
                    ).use { cursor -> while (cursor.moveToNext()) reopened.add(cursor.getLong(0)) }
                    // This also marks the row just inserted, so the open-review count below is
                    // above zero and this creator ends up NEEDS_REVIEW.
                    db.execSQL(
                        "UPDATE contacts SET review_status='SHARED', verification_status='CONFLICT_REVIEW' " +
                            "WHERE type=? AND value_norm=?",
                        arrayOf(c.type.name, c.normalized),
                    )
                    // The subquery includes this creator's own just-inserted row, so this creator
                    // is set to NEEDS_REVIEW as well. The re-read after the loop picks that up.
                    db.execSQL(
                        "UPDATE creators SET verification=? WHERE id IN " +
                            "(SELECT creator_id FROM contacts WHERE type=? AND value_norm=?)",
                        arrayOf(Verification.NEEDS_REVIEW.name, c.type.name, c.normalized),
                    )
                }
            }

            // Re-read after the loop because sharing may have set this creator to NEEDS_REVIEW.
            val cols = db.rawQuery(
                "SELECT display_name, verification FROM creators WHERE id=?",
                arrayOf(creatorId.toString()),
            ).use { c ->
                c.moveToFirst()
                c.getString(0) to Verification.valueOf(c.getString(1))
            }
            var (displayName, verification) = cols
            // Name priority: a fresh REAL name wins, but never silently rewrite a Verified creator.
            val newName = lead.displayName.trim()
            val nameUpdated = newName.isNotEmpty() && newName != displayName &&
                DisplayNames.plausible(newName) &&
                when {
                    displayName.isEmpty() -> true                       // we have nothing → take a real name
                    verification == Verification.VERIFIED -> false      // no silent rewrite of a verified lead
                    // Only a confident name read may overwrite, and only when the STORED name is
                    // implausible (a fragment/handle). A plausible stored name is never replaced.
                    !lead.nameConfident -> false
                    else -> !DisplayNames.plausible(displayName)        // repair a fragment, keep real names
                }
            if (nameUpdated) displayName = newName

            // Counts every review state other than OK, including SHARED and NEEDS_REVIEW.
            val openForCreator = DatabaseUtils.longForQuery(
                db,
                "SELECT COUNT(*) FROM contacts WHERE creator_id=? AND review_status<>'OK'",
                arrayOf(creatorId.toString()),
            )
            // With no contact added, a Verified creator stays Verified even if it still has open
            // contact rows.
            val verificationAfter = when {
                // A later capture that adds no contacts must never re-decide an already-Verified
                // creator: flipping it back to NEEDS_REVIEW would undo the manual verification.
                verification == Verification.VERIFIED && added == 0 -> Verification.VERIFIED
                openForCreator > 0       -> Verification.NEEDS_REVIEW
                displayName.isNotEmpty() -> if (isNew) {
                    if (lead.nameConfident) Verification.DETECTED else Verification.NEEDS_REVIEW
                } else if (nameUpdated && lead.nameConfident) {
                    Verification.DETECTED
                } else if (verification == Verification.NEEDS_REVIEW && lead.nameConfident && newName == displayName) {
                    // A confident name read on a later capture may clear an earlier unproven name
                    // even when it equals the stored one and writes nothing.
                    Verification.DETECTED
                } else {
                    verification
                }
                else                     -> Verification.NEEDS_REVIEW
            }
            // Keep the free-text profile cue unless this capture carries a fresh one.
            if (!lead.rawText.isNullOrBlank()) {
                // Keeps at most the first 400 characters.
                db.execSQL("UPDATE creators SET bio_excerpt=? WHERE id=?",
                    arrayOf(lead.rawText.take(400), creatorId))
            }
            // "City, Region" mentioned in the bio; stored only when a place is named.
            LocationExtractor.find(lead.rawText)?.let { (city, region) ->
                db.execSQL("UPDATE creators SET creator_city=?, creator_region=? WHERE id=?",
                    arrayOf(city, region, creatorId))
            }
            // followers is empty for non-Instagram leads, so their stored count is never touched.
            // An unchanged string skips reparsing.
            val followersChanged = followers.isNotEmpty() && followers != previousFollowers
            if (followersChanged) {
                val parsed = InstagramScreenAnalyzer.parseCount(followers)
                db.execSQL(
                    "UPDATE creators SET followers=?, followers_count=? WHERE id=?",
                    arrayOf(followers, parsed, creatorId),
                )
            }
            // isNew takes precedence over added. A capture that changes only the bio, location or
            // followers reports DUPLICATE.
            val status = when {
                isNew       -> SaveStatus.NEW
                added > 0   -> SaveStatus.UPDATED
                nameUpdated -> SaveStatus.UPDATED
                else        -> SaveStatus.DUPLICATE
            }
            db.execSQL(
                "UPDATE creators SET display_name=?, verification=?, last_status=?, updated_at=? WHERE id=?",
                arrayOf(displayName, verificationAfter.name, status.name, now, creatorId),
            )
            // Early returns inside this try skip this line, so endTransaction in finally rolls
            // back. Any exception rolls back too. Review rows queued before beginTransaction are
            // not covered by that rollback.
            db.setTransactionSuccessful()
            // Example: the creator was stored VERIFIED, a new contact is shared with another
            // creator, and the final state is NEEDS_REVIEW, so reverifyNeeded is true.
            return SaveReport(
                status, creatorId, added, shared,
                reverifyNeeded = previousVerification == Verification.VERIFIED &&
                    verificationAfter == Verification.NEEDS_REVIEW,
                reopenedFlagged = reopened.toList(),
            )
        } finally {
            db.endTransaction()
        }
    }

    private fun contactValues(creatorId: Long, c: ContactCandidate, now: Long): ContentValues =
        ContentValues().apply {
            put("creator_id", creatorId)
            put("type", c.type.name)
            put("value_norm", c.normalized)
            put("value_display", c.display)
            put("source", c.source.name)
            put("detected_at", now)
            put("confidence", c.confidence)
            put("review_status", if (c.needsReview) "NEEDS_REVIEW" else "OK")
            // original_value starts equal to value_display.
            put("original_value", c.display)
            put("verification_status", if (c.needsReview) "NEEDS_MORE_EVIDENCE" else "FORMAT_VALID")
            // Uses the same 0.8 threshold as READ_EXACT in recordRead.
            put("evidence_type", if (c.confidence >= 0.8) "EXACT_READ" else "OCR_REPAIRED")
        }

    private fun findContact(db: SQLiteDatabase, creatorId: Long, c: ContactCandidate): Boolean =
        DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM contacts WHERE creator_id=? AND type=? AND value_norm=?",
            arrayOf(creatorId.toString(), c.type.name, c.normalized),
        ) > 0

    private fun recordRead(db: SQLiteDatabase, creatorId: Long, c: ContactCandidate, now: Long) {
        // READ_GLYPH when a glyph was dropped, READ_EXACT at >= 0.80 confidence, READ_REPAIRED otherwise.
        val action = when {
            c.glyphDropped -> "READ_GLYPH"
            c.confidence >= 0.80 -> "READ_EXACT"
            else -> "READ_REPAIRED"
        }
        val args = arrayOf(creatorId.toString(), c.type.name, c.normalized)
        // Throttle this (creator,type,value)'s read audits to one per second, with a lifetime
        // ceiling per action.
        val last = DatabaseUtils.longForQuery(
            db,
            "SELECT COALESCE(MAX(at), -1) FROM contact_audit WHERE creator_id=? AND type=? " +
                "AND value_norm=? AND action IN ('READ_EXACT','READ_REPAIRED','READ_GLYPH')",
            args,
        )
        // The throttle uses the latest of all three read actions. Example: a last read at 10_000
        // skips now values 10_000 to 10_999 and writes at 11_000. A now earlier than last gives a
        // negative gap and is not throttled.
        if (last >= 0 && now - last in 0..999) return
        val lifetime = DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM contact_audit WHERE creator_id=? AND type=? AND value_norm=? AND action=?",
            args + action,
        )
        // The ceiling counts only the chosen action, so one value can collect up to ten audits of
        // each of the three read actions.
        if (lifetime >= 10) return
        audit(db, creatorId, c.type, c.normalized, action, c.source.name, now)
    }

}
