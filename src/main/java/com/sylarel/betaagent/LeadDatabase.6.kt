package com.sylarel.betaagent

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlin.math.abs

class LeadDatabase(context: Context) : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
    private data class CreatorRecord(val id: Long, val platform: String, val user: String, val name: String, val followers: String, val verified: Boolean)

    private fun creatorAudit(
        db: SQLiteDatabase, cid: Long, platform: String, username: String,
        normalizedType: String, normalizedValue: String, auditReason: String, now: Long
    ) {
        db.execSQL(
            "INSERT INTO contact_audit (creator_id, platform, username_norm, type, value_norm, action, source, at) VALUES (?,?,?,?,?,?,?,?)",
            arrayOf<Any?>(cid, platform, username, normalizedType, normalizedValue, auditReason, "AUTO_CORRECT", now)
        )
    }

    /**
     * Merges creator records with the same platform and display name that look like OCR
     * readings of one person. Returns the ids of the kept creators, one per merge.
     */
    @Synchronized
    private fun mergeOcrDuplicateCreators(now: Long, onlyId: Long? = null): List<Long> {
        val db = writableDatabase
        // Wrapped email tails are cleaned up before the merge below.
        dropWrappedEmailTails(db, now, onlyId)
        val rows = mutableListOf<CreatorRecord>()
        val sql = "SELECT id, platform, username_norm, display_name, followers, verification FROM creators " +
            "WHERE display_name<>'' AND server_dup=0"
        val cursor = if (onlyId == null) db.rawQuery("$sql ORDER BY id", null)
        // only twins of the given creator: same platform + same (normalized) display name
        else db.rawQuery(
            "$sql AND platform=(SELECT platform FROM creators WHERE id=?) " +
                "AND lower(trim(display_name))=(SELECT lower(trim(display_name)) FROM creators WHERE id=?) " +
                "ORDER BY id",
            arrayOf(onlyId.toString(), onlyId.toString())
        )
        cursor.use {
            // The name is trimmed and lowercased to match the lower(trim()) comparison used when
            // onlyId is given.
            while (it.moveToNext()) rows.add(
                CreatorRecord(it.getLong(0), it.getString(1), it.getString(2),
                    it.getString(3).trim().lowercase(), it.getString(4), it.getString(5) == "VERIFIED")
            )
        }
        val removed = mutableSetOf<Long>(); val keptIds = mutableListOf<Long>()
        // Groups of one creator cannot merge and are dropped.
        val byKey = rows.groupBy { it.platform to it.name }.filterValues { it.size > 1 }
        for (group in byKey.values) for (a in group) for (b in group) {
            // Each unordered pair is tried once, with a holding the lower id, and records already
            // merged away in this pass are skipped.
            if (a.id >= b.id || removed.contains(a.id) || removed.contains(b.id)) continue
            // Usernames shorter than five characters never merge.
            if (minOf(a.user.length, b.user.length) < 5) continue
            // Counts are queried per pair, so they reflect merges already done earlier in this
            // loop.
            val aContacts = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contacts WHERE creator_id=?", arrayOf(a.id.toString()))
            val bContacts = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contacts WHERE creator_id=?", arrayOf(b.id.toString()))
            val eitherContactless = aContacts == 0L || bContacts == 0L
            val ocrPair = ocrUsernameMisread(a.user, b.user) || suffixCopy(a.user, b.user)
            val skelA = usernameSkeleton(a.user); val skelB = usernameSkeleton(b.user)
            // The skeleton (username without non-alphanumerics) collapses readings that
            // differ only in dropped punctuation to one form.
            val followersMatch = a.followers == b.followers
            val skelPair = a.user.isNotEmpty() && skelA == skelB
            val sharedEmail = DatabaseUtils.longForQuery(
                db,
                "SELECT COUNT(*) FROM contacts x JOIN contacts y ON x.type='EMAIL' AND y.type='EMAIL' AND x.value_norm=y.value_norm WHERE x.creator_id=? AND y.creator_id=?",
                arrayOf(a.id.toString(), b.id.toString())
            ) > 0L
            // && binds tighter than ||, so the length bound of at most one applies only to
            // suffixCopy, not to ocrUsernameMisread.
            val tightPair = ocrUsernameMisread(a.user, b.user) ||
                suffixCopy(a.user, b.user) && abs(a.user.length - b.user.length) <= 1
            // With a contact-less side, a username twin with the same follower total is
            // enough; otherwise the pair must be a tight twin sharing an email, neither
            // side verified, and with matching contacts.
            val sameSignature = if (eitherContactless) (ocrPair || skelPair) && followersMatch
                else tightPair && sharedEmail && !a.verified && !b.verified && sameContacts(db, a.id, b.id)
            if (!sameSignature) continue
            // Keep ranking: the record carrying contacts, then the leading-six and
            // dropped-punctuation tie-breaks, then the record with more contacts and
            // audit rows; otherwise the older id.
            fun creatorUsage(record: CreatorRecord): Long =
                DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contacts WHERE creator_id=?", arrayOf(record.id.toString())) * 1_000L +
                    DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contact_audit WHERE creator_id=?", arrayOf(record.id.toString()))
            val keep = when {
                aContacts == 0L && bContacts > 0L -> b; bContacts == 0L && aContacts > 0L -> a
                leadingSixCopy(a.user, b.user) -> b
                leadingSixCopy(b.user, a.user) -> a
                // one reading dropped punctuation: the longer reading is kept
                punctuationDropped(a.user, b.user) && a.user.length != b.user.length ->
                    if (a.user.length > b.user.length) a else b
                // Contacts weigh 1000 each, so one contact outweighs up to 999 audit rows; for
                // example, 2 contacts and 5 audit rows (2005) beat 1 contact and 900 audit rows
                // (1900).
                creatorUsage(b) > creatorUsage(a) -> b
                else -> a
            }
            val drop = if (keep.id == a.id) b else a
            // All moves, the delete and the audit row commit together or not at all.
            db.beginTransaction()
            try {
                // Contacts of the dropped creator that the kept one already has are deleted first,
                // so the reassignment below leaves no duplicate type and value pair.
                db.execSQL("DELETE FROM contacts WHERE creator_id=? AND EXISTS(SELECT 1 FROM contacts k WHERE k.creator_id=? AND k.type=contacts.type AND k.value_norm=contacts.value_norm)", arrayOf<Any>(drop.id, keep.id))
                db.execSQL("UPDATE contacts SET creator_id=? WHERE creator_id=?", arrayOf<Any>(keep.id, drop.id))
                db.execSQL("UPDATE contact_audit SET creator_id=?, username_norm=? WHERE creator_id=?", arrayOf<Any>(keep.id, keep.user, drop.id))
                // SHARED contacts of the kept creator that no other creator holds any more
                // go back to review.
                db.execSQL(
                    "UPDATE contacts SET review_status='NEEDS_REVIEW', verification_status='NEEDS_MORE_EVIDENCE', last_checked_at=0 " +
                        "WHERE creator_id=? AND review_status='SHARED' AND NOT EXISTS(SELECT 1 FROM contacts o WHERE o.type=contacts.type AND o.value_norm=contacts.value_norm AND o.creator_id<>contacts.creator_id)",
                    arrayOf<Any>(keep.id)
                )
                // The creator row is deleted only after its contacts and audit rows point at the
                // kept id.
                db.delete("creators", "id=?", arrayOf<String>(drop.id.toString()))
                // An unverified kept creator is sent back to review; a verified one keeps its
                // status.
                if (!keep.verified) db.execSQL("UPDATE creators SET verification=?, updated_at=? WHERE id=?", arrayOf<Any?>("NEEDS_REVIEW", now, keep.id))
                else db.execSQL("UPDATE creators SET updated_at=? WHERE id=?", arrayOf<Any?>(now, keep.id))
                // The dropped username is recorded as the value of a MERGED_DUPLICATE audit row
                // under the kept creator.
                creatorAudit(db, keep.id, keep.platform, keep.user, "CREATOR", drop.user, "MERGED_DUPLICATE", now)
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            // keptIds may list the same id more than once when one creator absorbs several twins.
            removed.add(drop.id); keptIds.add(keep.id)
        }
        return keptIds
    }

    private fun contactValues(db: SQLiteDatabase, cid: Long, type: String): Set<String> =
        db.rawQuery("SELECT value_norm FROM contacts WHERE creator_id=? AND type=?", arrayOf(cid.toString(), type)).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }

    /** Two creators carry the same contacts if every email of each side equals or is a
     *  known OCR misread of one on the other side, and their phone and WhatsApp sets
     *  do not conflict. */
    private fun sameContacts(db: SQLiteDatabase, a: Long, b: Long): Boolean {
        val ea = contactValues(db, a, "EMAIL"); val eb = contactValues(db, b, "EMAIL")
        // An empty x is covered by any y, so two sides with no emails count as equal.
        fun covered(x: Set<String>, y: Set<String>) = x.all { xe -> y.any { ye -> ye == xe || misreadOf(xe, ye) } }
        val emailSame = covered(ea, eb) && covered(eb, ea)
        if (!emailSame) return false
        // both sides carry this contact type and the values differ: not the same contacts
        // (an empty side does not conflict)
        for (type in listOf("PHONE", "WHATSAPP")) {
            val va = contactValues(db, a, type); val vb = contactValues(db, b, type)
            // Sets are compared by content, so the order of the stored rows does not matter.
            if (va.isNotEmpty() && vb.isNotEmpty() && va != vb) return false
        }
        return true
    }
}
