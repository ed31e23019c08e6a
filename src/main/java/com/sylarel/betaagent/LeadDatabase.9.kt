package com.sylarel.betaagent

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteOpenHelper

class LeadDatabase : SQLiteOpenHelper {

    @Synchronized
    fun update(
        id: Long,
        username: String,
        displayName: String,
        verified: Boolean,
        removeContacts: List<ContactRow>,
    ): UpdateResult {
        val db = writableDatabase
        // The platform comes from the stored row, not the caller. A missing id returns NOT_FOUND
        // before anything is written.
        val platform = db.rawQuery(
            "SELECT platform FROM creators WHERE id=?", arrayOf(id.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) Platform.fromName(cursor.getString(0)) else null
        } ?: return UpdateResult.NOT_FOUND
        val normalizedHandle = platform.normalizeUsername(username)
        // A handle that normalizes to empty is rejected before the transaction starts.
        if (normalizedHandle.isEmpty()) return UpdateResult.INVALID_USERNAME
        db.beginTransaction()
        try {
            removeContacts.forEach { contact ->
                if (db.delete(
                        "contacts",
                        "creator_id=? AND type=? AND value_norm=?",
                        arrayOf(id.toString(), contact.type.name, contact.normalized),
                    ) > 0) {
                    // Only contacts that actually existed get an audit entry.
                    audit(db, id, contact.type, contact.normalized, "REMOVED_BY_USER", "USER", System.currentTimeMillis())
                }
            }
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contacts WHERE creator_id=?", arrayOf(id.toString())) == 0L) {
                // Returning here without setTransactionSuccessful makes endTransaction roll back
                // the deletions above, so a creator always keeps at least one contact.
                return UpdateResult.NO_CONTACT_LEFT
            }
            db.execSQL(
                "UPDATE creators SET username=?, username_norm=?, profile_url=?, display_name=?, verification=?, updated_at=? WHERE id=?",
                arrayOf(
                    normalizedHandle,
                    normalizedHandle,
                    platform.profileUrl(normalizedHandle),
                    displayName.trim(),
                    if (verified) Verification.VERIFIED.name else Verification.NEEDS_REVIEW.name,
                    System.currentTimeMillis(),
                    id,
                ),
            )
            // Marking the creator verified also marks all of its contacts OK.
            if (verified) {
                db.execSQL("UPDATE contacts SET review_status='OK' WHERE creator_id=?", arrayOf<Any>(id))
            }
            db.setTransactionSuccessful()
            return UpdateResult.OK
        } catch (_: SQLiteConstraintException) {
            // Any constraint failure ends up here and is reported as DUPLICATE_USERNAME, and every
            // change in this call is rolled back.
            return UpdateResult.DUPLICATE_USERNAME
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun delete(id: Long): Boolean {
        val db = writableDatabase
        return db.delete("creators", "id=?", arrayOf(id.toString())) > 0
    }

    @Synchronized
    fun deleteAll(): Int {
        val db = writableDatabase
        db.delete("contact_review", null, null)
        db.delete("contacts", null, null)
        // The count covers creators only, not contacts or reviews.
        return db.delete("creators", null, null)
    }

    /** Importe d'anciens enregistrements comme créateurs Instagram. */
    @Synchronized
    fun importLegacy(records: List<CreatorRecord>, now: Long = System.currentTimeMillis()): Int {
        val db = writableDatabase
        var imported = 0
        db.beginTransaction()
        try {
            records.forEach { record ->
                val handle = Platform.INSTAGRAM.normalizeUsername(record.handle)
                val key = handle.ifEmpty { "contact:${record.email.ifEmpty { record.phone }.lowercase()}" }
                // A record with no handle, email or phone is skipped.
                if (key == "contact:") return@forEach
                val values = ContentValues().apply {
                    put("platform", "INSTAGRAM")
                    put("username", handle)
                    put("username_norm", key)
                    put("display_name", record.name)
                    put("profile_url", Platform.INSTAGRAM.profileUrl(handle))
                    put("verification", if (record.needsReview || record.name.isEmpty()) {
                        Verification.NEEDS_REVIEW.name
                    } else {
                        Verification.DETECTED.name
                    })
                    put("last_status", "NEW")
                    put("created_at", record.capturedAt)
                    put("updated_at", record.capturedAt)
                }
                val creatorId = db.insertWithOnConflict(
                    "creators", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE,
                )
                // -1 means the insert was ignored because of a conflict. That record's contacts
                // are not added and it is not counted.
                if (creatorId == -1L) return@forEach
                imported++
                if (record.email.isNotEmpty()) {
                    db.insertWithOnConflict(
                        "contacts", null,
                        contactValues(creatorId, ContactCandidate(
                            ContactType.EMAIL, record.email.lowercase(), record.email,
                            ContactSource.IMPORTED, 0.7, false,
                        ), now),
                        android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE,
                    )
                }
                if (record.phone.isNotEmpty()) {
                    val normalized = ContactExtractor.normalizePhone(record.phone)
                    // Un numéro non normalisable ne garde que ses chiffres et le '+'
                    db.insertWithOnConflict(
                        "contacts", null,
                        contactValues(creatorId, ContactCandidate(
                            ContactType.PHONE, normalized ?: record.phone.filter { it.isDigit() || it == '+' },
                            record.phone, ContactSource.IMPORTED, 0.6, normalized == null,
                        ), now),
                        android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE,
                    )
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return imported
    }

}
