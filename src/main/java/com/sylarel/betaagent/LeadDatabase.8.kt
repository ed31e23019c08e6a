package com.sylarel.betaagent

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper

class LeadDatabase(context: Context) : SQLiteOpenHelper(
    context, "e2_leads.db", null, 2,
) {
    @Synchronized
    fun markServerDuplicate(
        platform: Platform,
        username: String,
        owner: String,
        now: Long,
    ): Boolean {
        val norm = platform.normalizeUsername(username)
        // A username that normalizes to empty is never looked up.
        if (norm.isEmpty()) return false
        val db = writableDatabase
        val id = db.rawQuery(
            "SELECT id FROM creators WHERE platform=? AND username_norm=?",
            arrayOf(platform.name, norm),
        ).use { if (it.moveToFirst()) it.getLong(0) else -1L }
        // This lookup does not check server_dup, so a repeat call stamps updated_at again and
        // writes another audit row.
        if (id < 0) return false
        db.execSQL(
            "UPDATE creators SET last_status=?, server_dup=1, updated_at=? WHERE id=?",
            arrayOf("DUPLICATE", now, id.toString()),
        )
        // Record the server duplicate verdict in the audit trail.
        creatorAudit(db, id, platform.name, norm, "CREATOR",
            owner.ifEmpty { "other team" }, "SERVER_DUPLICATE", now)
        return true
    }

    /**
     * Marks the creator owning this contact value as a server-side duplicate.
     * The creator row and its contacts stay; queries exclude server_dup=1, so
     * export skips such rows. Returns true if a row was flipped.
     */
    @Synchronized
    fun markServerDuplicateByContact(
        platform: Platform,
        contactValue: String,
        owner: String,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val value = contactValue.trim()
        if (value.isEmpty()) return false
        val db = writableDatabase
        // Only rows not already server-dup, so a repeated call is a no-op.
        val id = db.rawQuery(
            "SELECT c.creator_id FROM contacts c " +
                "JOIN creators cr ON cr.id=c.creator_id " +
                "WHERE cr.platform=? AND c.value_norm=? AND cr.server_dup=0 LIMIT 1",
            arrayOf(platform.name, value),
        ).use { if (it.moveToFirst()) it.getLong(0) else -1L }
        // The contact value is only trimmed, so the caller must pass it already in value_norm form
        // for it to match.
        if (id < 0) return false
        db.execSQL(
            "UPDATE creators SET last_status=?, server_dup=1, updated_at=? WHERE id=?",
            arrayOf("DUPLICATE", now, id.toString()),
        )
        creatorAudit(db, id, platform.name, value, "CREATOR",
            owner.ifEmpty { "other team" }, "SERVER_DUPLICATE", now)
        return true
    }

    /** One row by id, under the same rules as export. */
    @Synchronized
    fun exportRowById(id: Long): LeadView? =
        query(LeadFilter(ids = setOf(id)), limit = 1, offset = 0).firstOrNull()

    /** Bumps updated_at on every non-duplicate lead with followers so it is
     *  exported again. Returns the bumped row count. */
    @Synchronized
    fun bumpFollowerResync(now: Long = System.currentTimeMillis()): Int {
        val v = ContentValues().apply { put("updated_at", now) }
        // Rows with NULL followers also fail followers<>'', because that comparison yields NULL.
        return writableDatabase.update(
            "creators", v, "followers<>'' AND server_dup=0", null,
        )
    }

    // --- Query (filters + pagination) ---

    private fun where(f: LeadFilter): Pair<String, Array<String>> {
        // Every query starts from server_dup=0, so server duplicates never reach counts, pages or
        // export; 1=1 lets each filter append with a plain " AND".
        val sb = StringBuilder(" WHERE 1=1 AND c.server_dup=0")
        val args = ArrayList<String>()
        f.ids?.let { ids ->
            if (ids.isEmpty()) return " WHERE 1=0" to emptyArray()
            sb.append(" AND c.id IN (" + ids.joinToString(",") { "?" } + ")")
            ids.forEach { args.add(it.toString()) }
        }
        f.platform?.let { sb.append(" AND c.platform=?"); args.add(it.name) }
        if (f.hasEmail) sb.appendHas(ContactType.EMAIL, args)
        if (f.hasPhone) sb.appendHas(ContactType.PHONE, args)
        if (f.hasWhatsapp) sb.appendHas(ContactType.WHATSAPP, args)
        // If both verifiedOnly and needsReviewOnly are set, verification cannot equal both values
        // and the filter returns no rows.
        if (f.verifiedOnly) { sb.append(" AND c.verification=?"); args.add("VERIFIED") }
        if (f.needsReviewOnly) { sb.append(" AND c.verification=?"); args.add("NEEDS_REVIEW") }
        val q = f.search.trim().lowercase()
        if (q.isNotEmpty()) {
            // Backslash is escaped first so the escapes added for % and _ are not doubled; a
            // search "a_b" becomes "%a\_b%" and matches only a literal underscore.
            val like = "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
            sb.append(
                " AND (c.username_norm LIKE ? ESCAPE '\\'" +
                    " OR lower(c.display_name) LIKE ? ESCAPE '\\'" +
                    " OR EXISTS(SELECT 1 FROM contacts x WHERE x.creator_id=c.id AND x.value_norm LIKE ? ESCAPE '\\'))",
            )
            args.add(like); args.add(like); args.add(like)
        }
        return sb.toString() to args.toTypedArray()
    }

    private fun StringBuilder.appendHas(type: ContactType, args: MutableList<String>) {
        append(" AND EXISTS(SELECT 1 FROM contacts x WHERE x.creator_id=c.id AND x.type=?)")
        args.add(type.name)
    }

    @Synchronized
    fun count(f: LeadFilter = LeadFilter()): Int {
        val (w, a) = where(f)
        // COUNT(*) comes back as a long and is narrowed to Int.
        return DatabaseUtils.longForQuery(
            readableDatabase, "SELECT COUNT(*) FROM creators c$w", a,
        ).toInt()
    }

    @Synchronized
    fun query(f: LeadFilter = LeadFilter(), limit: Int = 50, offset: Int = 0): List<LeadView> {
        val db = readableDatabase
        val (w, a) = where(f)
        // limit and offset are Ints, so inlining them cannot change the SQL; the id tie-break
        // keeps page order stable when updated_at values are equal.
        val base = db.rawQuery(
            "SELECT id, platform, username, display_name, profile_url, verification, " +
                "last_status, created_at, updated_at, followers, followers_count, " +
                "creator_city, creator_region, bio_excerpt, photo_url FROM creators c$w " +
                "ORDER BY updated_at DESC, id DESC LIMIT $limit OFFSET $offset",
            a,
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                LeadView(
                    it.getLong(0), Platform.fromName(it.getString(1)), it.getString(2),
                    it.getString(3), it.getString(4), Verification.valueOf(it.getString(5)),
                    SaveStatus.valueOf(it.getString(6)), it.getLong(7), it.getLong(8),
                    emptyList(), followers = it.getString(9), followersCount = it.getLong(10),
                    creatorCity = it.getString(11), creatorRegion = it.getString(12),
                    bioExcerpt = it.getString(13), photoUrl = it.getString(14),
                )
            }.toList()
        }
        // No ids means no follow-up queries; this also keeps "IN ()" out of the SQL below.
        if (base.isEmpty()) return base
        // The ids are Longs read from the database, so they are inlined without binding.
        val ids = base.joinToString(",") { it.id.toString() }
        // Possible duplicates: another creator on the same platform with the same
        // trimmed, case-insensitive display name and a shared contact.
        val dups = db.rawQuery(
            "SELECT DISTINCT c.id FROM creators c " +
                "JOIN creators o ON o.platform=c.platform AND o.id<>c.id " +
                "AND trim(o.display_name)<>'' " +
                "AND lower(trim(o.display_name))=lower(trim(c.display_name)) " +
                "JOIN contacts cc ON cc.creator_id=c.id " +
                "JOIN contacts oc ON oc.creator_id=o.id " +
                "AND oc.type=cc.type AND oc.value_norm=cc.value_norm " +
                "WHERE c.id IN ($ids)",
            null,
        ).use { c ->
            buildSet { while (c.moveToNext()) add(c.getLong(0)) }
        }
        val contacts = db.rawQuery(
            "SELECT creator_id, type, value_norm, value_display, source, detected_at, confidence, review_status " +
                "FROM contacts WHERE creator_id IN ($ids) ORDER BY id",
            null,
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }
                .map {
                    // Rows are keyed by creator_id for groupBy; ORDER BY id keeps each creator's
                    // contacts in insertion order.
                    it.getLong(0) to ContactRow(
                        ContactType.valueOf(it.getString(1)), it.getString(2), it.getString(3),
                        ContactSource.valueOf(it.getString(4)), it.getLong(5), it.getDouble(6),
                        it.getString(7),
                    )
                }
                .groupBy({ it.first }, { it.second })
        }
        // Creators without contact rows get an empty list, and isDuplicate stays false unless the
        // pair query above found them.
        return base.map { it.copy(contacts = contacts[it.id].orEmpty(), isDuplicate = it.id in dups) }
    }

    /** All rows matching the filter, with no page limit; the export rules
     *  (server_dup=0) still apply. */
    @Synchronized
    fun exportRows(f: LeadFilter = LeadFilter()): List<LeadView> =
        query(f, limit = count(f).coerceAtLeast(1), offset = 0)

    // --- Known creator handles ---

    @Synchronized
    fun creatorHandles(): List<Pair<Platform, String>> =
        readableDatabase.rawQuery(
            "SELECT platform, username FROM creators WHERE server_dup=0 AND username<>''", null,
        ).use { c -> generateSequence { if (c.moveToNext()) c else null }
            .map { Platform.fromName(it.getString(0)) to it.getString(1) }
            .toList()
        }

    // Rows changed since their export watermark: updated_at past the stored
    // mark, or any row without a mark.
    @Synchronized
    fun pendingExportRows(watermarks: Map<Long, Long>) : List<LeadView> {
        val pending = readableDatabase.rawQuery(
            "SELECT id, updated_at FROM creators WHERE server_dup=0", null,
        ).use { c ->
            val out = ArrayList<Long>()
            while (c.moveToNext()) {
                // A creator with no stored watermark compares against 0, so any positive
                // updated_at counts as pending.
                val wm = watermarks[c.getLong(0)] ?: 0L
                if (c.getLong(1) > wm) out.add(c.getLong(0))
            }
            out
        }
        if (pending.isEmpty()) return emptyList()
        // The limit equals the pending count, so every pending row fits in one page.
        return query(LeadFilter(ids = pending.toSet()), pending.size, 0)
    }

}
