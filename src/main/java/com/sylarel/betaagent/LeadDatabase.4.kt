package com.sylarel.betaagent

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LeadDatabase(context: Context) : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    private class Evidence(
        val exact: Int,
        val repaired: Int,
        val exactSources: Int,
        val lastAt: Long,
        val glyph: Int,
        val exactBio: Int,
    )

    /**
     * Applies contacts read from the creator's Instagram bio through the API.
     * Returns counts of (confirmed, corrected, added) contacts.
     */
    @Synchronized
    internal fun applyApiProfile(id: Long, bio: List<ContactCandidate>, now: Long): IntArray {
        /**
         * The indices are 0 = confirmed, 1 = corrected, 2 = added.
         */
        val counts = IntArray(3)
        /**
         * An empty bio returns zeros without opening the database.
         */
        if (bio.isEmpty()) return counts
        val db = writableDatabase

        fun saved(): List<Triple<String, String, String>> =
            db.rawQuery("SELECT type, value_norm, review_status FROM contacts WHERE creator_id=?", arrayOf(id.toString())).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                }
            }

        fun confirm(type: String, value: String, reason: String) {
            db.execSQL(
                "UPDATE contacts SET review_status='OK', verification_status='API_CONFIRMED', evidence_type='API', correction_reason=?, verified_at=?, last_checked_at=? WHERE creator_id=? AND type=? AND value_norm=?",
                arrayOf<Any>(reason, now, now, id, type, value),
            )
        }

        // A value is in conflict when another creator holds it or it sits in the review list for this platform.
        fun conflict(type: String, value: String): Boolean =
            DatabaseUtils.longForQuery(
                db,
                "SELECT (SELECT COUNT(*) FROM contacts WHERE type=? AND value_norm=? AND creator_id<>?) + (SELECT COUNT(*) FROM contact_review cr JOIN creators cc ON cc.platform=cr.platform WHERE cc.id=? AND cr.type=? AND cr.value_norm=?)",
                arrayOf(type, value, id.toString(), id.toString(), type, value),
            ) > 0L

        fun flagIfShared(type: String, value: String) {
            // Only a holder in another creator triggers the flag; an entry in the review list
            // alone does not.
            if (DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM contacts WHERE type=? AND value_norm=? AND creator_id<>?",
                    arrayOf(type, value, id.toString()),
                ) == 0L
            ) return
            audit(db, id, ContactType.valueOf(type), value, "SHARED_FLAGGED", "API", now)
            // This updates every creator's row with this value, not just this creator's.
            db.execSQL(
                "UPDATE contacts SET review_status='SHARED', verification_status='CONFLICT_REVIEW' WHERE type=? AND value_norm=?",
                arrayOf(type, value),
            )
            db.execSQL(
                "UPDATE creators SET verification=? WHERE id IN (SELECT creator_id FROM contacts WHERE type=? AND value_norm=?)",
                arrayOf("NEEDS_REVIEW", type, value),
            )
        }

        db.beginTransaction()
        try {
            val status = db.rawQuery("SELECT verification FROM creators WHERE id=?", arrayOf(id.toString())).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
            // Only creators marked NEEDS_REVIEW are processed; a missing creator reads as null and
            // returns zeros. Returning here skips setTransactionSuccessful, so endTransaction
            // rolls back, though nothing has been written yet.
            if (status != "NEEDS_REVIEW") return counts

            val inBio = bio.map { it.type.name to it.normalized }.toSet()
            // This loop walks a snapshot taken before it starts, so rows changed by a correction
            // are not visited again.
            for ((type, value, review) in saved()) {
                if (review == "OK") {
                    if ((type to value) in inBio && !conflict(type, value)) {
                        // The NOT IN guard only upgrades rows that are not yet in a confirmed
                        // state, so an existing confirmation is never overwritten.
                        db.execSQL(
                            "UPDATE contacts SET verification_status='API_CONFIRMED', evidence_type='API', last_checked_at=? WHERE creator_id=? AND type=? AND value_norm=? AND verification_status NOT IN (" +
                                CONFIRMED_STATES.joinToString { "'$it'" } + ")",
                            arrayOf<Any>(now, id, type, value),
                        )
                    }
                    continue
                }
                if ((type to value) in inBio) {
                    if (!conflict(type, value)) {
                        confirm(type, value, "found in the creator's Instagram bio (API)")
                        audit(db, id, ContactType.valueOf(type), value, "API_BIO_MATCH", "API", now)
                        counts[0]++
                    }
                    continue
                }
                // Only emails are corrected; other non-OK values that are missing from the bio are
                // left alone.
                if (type != "EMAIL") continue

                // An OCR-read email that differs from exactly one bio email is taken as a misreading of it.
                val real = bio.filter { candidate ->
                    candidate.type == ContactType.EMAIL &&
                        (BioMatcher.ocrVariant(value, candidate.normalized) || leadingLetterCopy(candidate.normalized, value))
                }.map { it.normalized }.distinct().singleOrNull() ?: continue

                // Rows are re-read because earlier iterations may have rewritten them. If the bio
                // value is already stored, the misread row is deleted, since renaming it would
                // leave two rows with the same value.
                if (saved().any { it.first == type && it.second == real }) {
                    db.delete("contacts", "creator_id=? AND type=? AND value_norm=?", arrayOf(id.toString(), type, value))
                } else {
                    db.execSQL(
                        "UPDATE contacts SET value_norm=?, value_display=? WHERE creator_id=? AND type=? AND value_norm=?",
                        arrayOf<Any>(real, real, id, type, value),
                    )
                }
                if (!conflict(type, real)) {
                    confirm(type, real, "OCR reading $value corrected to the Instagram bio (API)")
                } else {
                    flagIfShared(type, real)
                }
                // The audit records the misread value, not the corrected one.
                audit(db, id, ContactType.EMAIL, value, "API_CORRECTED", "API", now)
                // The misread value may have been flagged as shared only because of this creator; release it.
                db.execSQL(
                    "UPDATE contacts SET review_status='NEEDS_REVIEW', verification_status='NEEDS_MORE_EVIDENCE', last_checked_at=0 WHERE type=? AND value_norm=? AND review_status='SHARED' AND (SELECT COUNT(DISTINCT creator_id) FROM contacts WHERE type=? AND value_norm=?) = 1 AND NOT EXISTS(SELECT 1 FROM contact_review cr JOIN creators cc ON cc.platform=cr.platform WHERE cc.id=contacts.creator_id AND cr.type=? AND cr.value_norm=?)",
                    arrayOf(type, value, type, value, type, value),
                )
                // A correction counts even when the corrected value ends up flagged as shared.
                counts[1]++
            }

            // This is re-read after the corrections so that values already produced by a
            // correction are not inserted a second time.
            val have = saved().map { it.first to it.second }.toSet()
            // The bio may list the same contact twice; only the first entry is inserted.
            for (c in bio.distinctBy { it.type to it.normalized }) {
                if ((c.type.name to c.normalized) in have) continue
                val shared = conflict(c.type.name, c.normalized)
                db.execSQL(
                    "INSERT INTO contacts (creator_id, type, value_norm, value_display, source, detected_at, confidence, review_status, original_value, verification_status, evidence_type, correction_reason, verified_at, last_checked_at) VALUES (?,?,?,?,?,?,?,?,?,?,'API',?,?,?)",
                    arrayOf<Any>(
                        id,
                        c.type.name,
                        c.normalized,
                        c.display,
                        "API",
                        now,
                        1.0,
                        if (shared) "SHARED" else "OK",
                        c.display,
                        if (shared) "CONFLICT_REVIEW" else "API_CONFIRMED",
                        "added from the creator's Instagram bio (API)",
                        if (shared) 0L else now,
                        now,
                    ),
                )
                audit(db, id, c.type, c.normalized, "API_ADDED", "API", now)
                // The row is inserted first so that flagIfShared also marks the new row SHARED and
                // moves this creator back to NEEDS_REVIEW.
                if (shared) flagIfShared(c.type.name, c.normalized)
                counts[2]++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return counts
    }

    /**
     * SUM over a comparison counts the matching rows. COALESCE turns "no audit rows" into 0, so
     * the fields are always readable.
     */
    private fun evidence(db: SQLiteDatabase, creatorId: Long, type: String, value: String): Evidence =
        db.rawQuery(
            "SELECT COALESCE(SUM(action='READ_REPAIRED'), 0), COUNT(DISTINCT CASE WHEN action='READ_EXACT' THEN source END), COALESCE(MAX(at), 0), COALESCE(SUM(action='READ_GLYPH'), 0), COALESCE(SUM(action='READ_EXACT' AND source='BIO'), 0) FROM contact_audit WHERE creator_id=? AND type=? AND value_norm=? AND action IN ('READ_EXACT','READ_REPAIRED','READ_GLYPH','ADDED')",
            arrayOf(creatorId.toString(), type, value),
        ).use { cursor ->
            cursor.moveToFirst()
            Evidence(
                exactReads(db, creatorId, type, value),
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getLong(2),
                cursor.getInt(3),
                cursor.getInt(4),
            )
        }

    // True when another email of this creator is a leading-letter copy of the value.
    private fun hasLetterCopy(db: SQLiteDatabase, id: Long, value: String): Boolean =
        db.rawQuery(
            "SELECT value_norm FROM contacts WHERE creator_id=? AND type='EMAIL' AND value_norm<>?",
            arrayOf(id.toString(), value),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }.any { leadingLetterCopy(it!!, value) }

    companion object {
        /**
         * These are the verification states that an API match must not overwrite. They are
         * constants pasted into SQL as quoted literals.
         */
        private val CONFIRMED_STATES = setOf(
            "OCR_CONFIRMED",
            "SOURCE_CONFIRMED",
            "AUTO_CORRECTED",
            "IDENTITY_CONFIRMED",
            "API_CONFIRMED",
        )
    }
}
