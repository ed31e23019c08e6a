package com.sylarel.betaagent

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LeadDatabase(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {
    companion object {
        private val JUNK_LOCAL = Regex("(?:gmail|googlemail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail)\\.(?:com|in|co\\.in)")
    }

    /**
     * Removes junk and misread duplicates among a creator's stored emails.
     * Returns the number of addresses removed.
     */
    private fun resolveEmailMisreads(
        db: SQLiteDatabase,
        id: Long,
        platform: Platform,
        user: String,
        name: String,
        now: Long,
    ): Int {
        class E(
            val user: String,
            val name: String,
            val value: String,
            val review: String,
            val api: Boolean,
            val exact: Int,
            val glyph: Int,
            val lastExact: Long,
            val firstGlyph: Long,
        ) {
            val local: String get() = value.substringBefore('@')
            val glyphOk: Boolean get() = glyph > 0
            /**
             * An exact read counts only when the address also carries the creator's identity
             * token.
             */
            val confirmed: Boolean get() = api || (exact > 0 && identityToken(value, user, name))
        }

        // SUM over a comparison counts matching rows; with no audit rows the counts fall back to 0
        // and both timestamps to -1.
        val auditQuery = "SELECT COALESCE(SUM(action='READ_EXACT'), 0), COALESCE(SUM(action='READ_GLYPH'), 0), COALESCE(MAX(CASE WHEN action='READ_EXACT' THEN at END), -1), COALESCE(MIN(CASE WHEN action='READ_GLYPH' THEN at END), -1) FROM contact_audit WHERE creator_id=? AND type='EMAIL' AND value_norm=?"
        val stored = db.rawQuery(
            "SELECT value_norm, review_status, verification_status FROM contacts WHERE creator_id=? AND type='EMAIL'",
            arrayOf(id.toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                }
            }
        }
        // Assumes value_norm and review_status are never null; a null throws here.
        val emails = stored.map { (value, review, verification) ->
            db.rawQuery(auditQuery, arrayOf(id.toString(), value)).use { cursor ->
                cursor.moveToFirst()
                E(
                    user,
                    name,
                    value!!,
                    review!!,
                    verification == "API_CONFIRMED",
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                )
            }
        }
        val gone = LinkedHashSet<String>()

        fun remove(e: E, action: String) {
            // Each address is deleted and audited at most once, even when several passes or pairs
            // select it.
            if (!gone.add(e.value)) return
            db.delete(
                "contacts",
                "creator_id=? AND type='EMAIL' AND value_norm=?",
                arrayOf(id.toString(), e.value),
            )
            creatorAudit(db, id, platform.name, user, "EMAIL", e.value, action, now)
        }

        // True when both addresses share a domain and differ only where one has 'g' and the other 'q'.
        fun gqOnly(a: E, b: E): Boolean {
            if (a.value.substringAfter('@') != b.value.substringAfter('@') || a.local.length != b.local.length) {
                return false
            }
            val differences = a.local.indices.filter { a.local[it] != b.local[it] }
            // Identical local parts give no differences and return false. For example, "gagan" and
            // "qaqan" differ only at g/q positions and return true.
            return differences.isNotEmpty() &&
                differences.all { setOf(a.local[it], b.local[it]) == setOf('g', 'q') }
        }

        val (junk, real) = emails.partition { JUNK_LOCAL.matches(it.local) }
        // Junk is removed only when at least one real address remains, and an address reviewed as
        // "OK" is always kept.
        if (real.isNotEmpty()) {
            junk.filter { it.review != "OK" }.forEach { remove(it, "REMOVED_JUNK") }
        }

        for (y in real.filter { it.glyphOk }) {
            for (x in real) {
                if (x !== y && !x.api &&
                    leadingLetterCopy(x.value, y.value) &&
                    x.lastExact <= y.firstGlyph
                ) {
                    remove(x, "REMOVED_MISREAD")
                }
            }
        }

        val left = real.filter { it.value !in gone }
        for (w in left.filter { it.confirmed }) {
            for (other in left) {
                if (other !== w &&
                    other.value.substringAfter('@') == w.value.substringAfter('@') &&
                    other.local.length == w.local.length &&
                    other.local.length >= 5 &&
                    skeleton(other.local) == skeleton(w.local) &&
                    other.exact == 0 &&
                    !other.confirmed &&
                    other.review != "OK" &&
                    digitRunAnomalies(other.value) > digitRunAnomalies(w.value)
                ) {
                    remove(other, "REMOVED_MISREAD")
                }
            }
        }

        // Re-filtered so that addresses removed by earlier passes cannot act as the kept side
        // here.
        val afterOcrMisreads = real.filter { it.value !in gone }
        // Only an address read exactly at least twice and carrying the identity token can displace
        // a g/q variant.
        for (e in afterOcrMisreads.filter { it.exact >= 2 && identityToken(it.value, user, name) }) {
            for (other in afterOcrMisreads) {
                if (other !== e && gqOnly(other, e) &&
                    !identityToken(other.value, user, name) &&
                    !other.api && !other.confirmed && other.review != "OK"
                ) {
                    remove(other, "REMOVED_MISREAD")
                }
            }
        }
        return gone.size
    }

    // An address whose local part appears as a ".local" suffix of another address on the same domain.
    internal fun isEmailTailFragment(email: String, others: List<String>): Boolean {
        val local = email.substringBefore('@')
        val domain = email.substringAfter('@')
        return others.any {
            it != email &&
                it.substringAfter('@') == domain &&
                it.substringBefore('@').endsWith(".$local")
        }
    }

    private fun dropWrappedEmailTails(db: SQLiteDatabase, now: Long, onlyId: Long? = null): Int {
        class Row(
            val id: Long,
            val creatorId: Long,
            val value: String,
            val platform: String,
            val user: String,
            val reviewFlag: Boolean,
        )

        val rows = db.rawQuery(
            "SELECT c.id, c.creator_id, c.value_norm, r.platform, r.username_norm, c.review_status<>'OK' FROM contacts c JOIN creators r ON r.id=c.creator_id WHERE c.type='EMAIL'" +
                (if (onlyId == null) "" else " AND c.creator_id=?"),
            onlyId?.let { arrayOf(it.toString()) },
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        Row(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getInt(5) == 1,
                        )
                    )
                }
            }
        }
        val byCreator = rows.groupBy { it.creatorId }
        val touched = LinkedHashSet<Long>()
        var dropped = 0
        for ((creatorId, emails) in byCreator) {
            val values = emails.map { it.value }
            for (t in emails) {
                // Only rows not reviewed as "OK" are dropped.
                if (t.reviewFlag && isEmailTailFragment(t.value, values)) {
                    db.delete("contacts", "id=?", arrayOf(t.id.toString()))
                    touched.add(creatorId)
                    dropped++
                    creatorAudit(db, t.creatorId, t.platform, t.user, "CONTACT", t.value, "DROPPED_TAIL_FRAGMENT", now)
                    // Creators left as the only holder of a formerly shared address need a fresh review.
                    val staleOwners = db.rawQuery(
                        "SELECT DISTINCT creator_id FROM contacts WHERE type='EMAIL' AND value_norm=? AND review_status='SHARED' AND NOT EXISTS(SELECT 1 FROM contacts o WHERE o.type=contacts.type AND o.value_norm=contacts.value_norm AND o.creator_id<>contacts.creator_id)",
                        arrayOf(t.value),
                    ).use { cursor ->
                        buildList {
                            while (cursor.moveToNext()) {
                                add(cursor.getLong(0))
                            }
                        }
                    }
                    if (staleOwners.isNotEmpty()) {
                        db.execSQL(
                            "UPDATE contacts SET review_status='NEEDS_REVIEW', verification_status='NEEDS_MORE_EVIDENCE', last_checked_at=0 WHERE type='EMAIL' AND value_norm=? AND review_status='SHARED'",
                            arrayOf<Any>(t.value),
                        )
                        touched.addAll(staleOwners)
                    }
                }
            }
        }
        // Also covers creators whose other shared addresses became sole-held through this run.
        for (creatorId in touched) {
            db.execSQL(
                "UPDATE contacts SET review_status='NEEDS_REVIEW', verification_status='NEEDS_MORE_EVIDENCE', last_checked_at=0 WHERE creator_id=? AND review_status='SHARED' AND NOT EXISTS(SELECT 1 FROM contacts o WHERE o.type=contacts.type AND o.value_norm=contacts.value_norm AND o.creator_id<>contacts.creator_id)",
                arrayOf<Any>(creatorId),
            )
            db.execSQL("UPDATE creators SET updated_at=? WHERE id=?", arrayOf<Any>(now, creatorId.toString()))
        }
        return dropped
    }

    private fun findCreator(db: SQLiteDatabase, platform: Platform, key: String): Long =
        db.rawQuery(
            "SELECT id FROM creators WHERE platform=? AND username_norm=?",
            arrayOf(platform.name, key),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else -1L
        }

    /**
     * For example, "john_doe.1" becomes "johndoe1".
     */
    private fun usernameSkeleton(u: String): String = u.filter { it.isLetterOrDigit() }
}
