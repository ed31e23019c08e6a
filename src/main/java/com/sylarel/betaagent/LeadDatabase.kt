package com.sylarel.betaagent

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LeadDatabase(
    context: Context,
    name: String = "sylarel_leads.db"
) : SQLiteOpenHelper(context, name, null, 9) {

    companion object {
        private const val MIN_MERGE_USERNAME = 5
        private const val MIN_MISREAD_LOCAL = 5
        private const val MAX_PHONES_PER_CREATOR = 3
        private const val MAX_EMAILS_PER_CREATOR = 4
        const val READ_EXACT = "READ_EXACT"
        const val MAX_READS = 10L
        const val READ_SPACING_MS = 1_000L
        const val MIN_EXACT_READS = 2
        const val EXACT_CONFIDENCE = 0.80
        const val OCR_CONFIRMED = "OCR_CONFIRMED"
        const val SOURCE_CONFIRMED = "SOURCE_CONFIRMED"
        const val AUTO_CORRECTED = "AUTO_CORRECTED"
        const val IDENTITY_CONFIRMED = "IDENTITY_CONFIRMED"
        const val API_CONFIRMED = "API_CONFIRMED"
        private val CONFIRMED_STATES = setOf(
            OCR_CONFIRMED, SOURCE_CONFIRMED, AUTO_CORRECTED, IDENTITY_CONFIRMED, API_CONFIRMED
        )
        const val KEPT_EVIDENCE = "need more evidence"
        const val KEPT_CONFLICT = "conflict review"
        const val KEPT_IDENTITY = "username not readable"
        const val KEPT_INVALID = "invalid"
        const val KEPT_CHANGED = "changed meanwhile"
        const val READ_REPAIRED = "READ_REPAIRED"
        const val READ_GLYPH = "READ_GLYPH"
        const val FORMAT_VALID = "FORMAT_VALID"
        const val CONFLICT_REVIEW = "CONFLICT_REVIEW"
        const val NEEDS_MORE_EVIDENCE = "NEEDS_MORE_EVIDENCE"
        const val INVALID = "INVALID"
        private val COMMON_WORDS: Set<String> = setOf(
            "official", "work", "works", "profile", "collab", "collabs", "collaboration",
            "business", "contact", "connect", "mgmt", "management", "team", "media", "info",
            "booking", "bookings", "promo", "promos", "promotion", "promotions", "ads", "pr",
            "mail", "email", "real", "the", "its", "iam", "hello", "hi", "inquiry", "inquiries",
            "enquiry", "enquiries", "brand", "brands", "creator", "vlog", "vlogs", "blog", "blogs",
            "studio", "digital", "music", "films", "art", "style", "life"
        )
        private val JUNK_LOCAL =
            Regex("(?:gmail|googlemail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail)\\.(?:com|in|co\\.in)")
        const val REVIEW_EXPIRY_MS = 30L * 24 * 60 * 60 * 1000
    }

    /**
     * The username is normalized here, but valueNorm is compared exactly as passed. Only a contact
     * whose review_status is 'OK' counts.
     */
    fun isContactVerified(
        platform: Platform,
        username: String,
        type: ContactType,
        valueNorm: String,
    ): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM contacts c JOIN creators r ON r.id = c.creator_id " +
            "WHERE r.platform=? AND r.username_norm=? AND c.type=? AND c.value_norm=? AND c.review_status='OK' LIMIT 1",
        arrayOf(platform.name, platform.normalizeUsername(username), type.name, valueNorm)
    ).use { it.moveToFirst() }

    /**
     * ON DELETE CASCADE on contacts only acts with foreign keys on. SQLite enables them per
     * connection, and this runs before onCreate and onUpgrade.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * These indexes are made on every writable open, not in onCreate or onUpgrade. IF NOT EXISTS
     * keeps repeat opens harmless. A read-only open skips them, so they may be absent until the
     * first writable open.
     */
    override fun onOpen(db: SQLiteDatabase) {
        if (!db.isReadOnly) {
            db.execSQL("CREATE INDEX IF NOT EXISTS contact_audit_value ON contact_audit(creator_id, type, value_norm)")
            db.execSQL("CREATE INDEX IF NOT EXISTS creators_name ON creators(platform, display_name)")
        }
    }

    /**
     * A fresh install builds the base tables and then calls the same helpers as onUpgrade, so it
     * ends up with the same columns as a fully upgraded file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE creators (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              platform TEXT NOT NULL,
              username TEXT NOT NULL,
              username_norm TEXT NOT NULL,
              display_name TEXT NOT NULL DEFAULT '',
              profile_url TEXT NOT NULL DEFAULT '',
              verification TEXT NOT NULL,
              last_status TEXT NOT NULL,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL,
              UNIQUE(platform, username_norm)
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE contacts (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              creator_id INTEGER NOT NULL REFERENCES creators(id) ON DELETE CASCADE,
              type TEXT NOT NULL,
              value_norm TEXT NOT NULL,
              value_display TEXT NOT NULL,
              source TEXT NOT NULL,
              detected_at INTEGER NOT NULL,
              confidence REAL NOT NULL,
              review_status TEXT NOT NULL,
              UNIQUE(creator_id, type, value_norm)
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX contacts_value ON contacts(type, value_norm)")
        db.execSQL("CREATE INDEX creators_updated ON creators(updated_at)")
        createReviewTable(db)
        createAuditTable(db)
        addCorrectionColumns(db)
        addFollowerColumns(db)
        addLocationColumns(db)
        addBioExcerptColumn(db)
        addPhotoColumn(db)
    }

    /**
     * Each step is guarded by the old version alone, so a jump over several versions applies every
     * later step in order. For example, going from 3 to 9 runs the steps for 4, 6, 7, 8 and 9.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createReviewTable(db)
        if (oldVersion < 3) createAuditTable(db)
        if (oldVersion < 4) addCorrectionColumns(db)
        if (oldVersion < 6) addFollowerColumns(db)
        if (oldVersion < 7) addLocationColumns(db)
        if (oldVersion < 8) addBioExcerptColumn(db)
        if (oldVersion < 9) addPhotoColumn(db)
    }

    /**
     * Overridden as a no-op so that opening a file written with a higher schema version does not
     * throw. The schema is left as it is, and any newer columns stay in place.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    private fun addCorrectionColumns(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(contacts)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        listOf(
            "original_value TEXT NOT NULL DEFAULT ''",
            "verification_status TEXT NOT NULL DEFAULT '${FORMAT_VALID}'",
            "evidence_type TEXT NOT NULL DEFAULT ''",
            "correction_reason TEXT NOT NULL DEFAULT ''",
            "verified_at INTEGER NOT NULL DEFAULT 0",
            "last_checked_at INTEGER NOT NULL DEFAULT 0"
        ).filter { it.substringBefore(' ') !in columns }.forEach {
            // SQLite only accepts ADD COLUMN with NOT NULL when a non-null DEFAULT is given, which
            // is why every definition carries one.
            db.execSQL("ALTER TABLE contacts ADD COLUMN $it")
        }
        // These backfills only touch rows that still match, so they can run again without changing
        // settled rows. They carry the older review_status values over into verification_status.
        db.execSQL("UPDATE contacts SET original_value=value_display WHERE original_value=''")
        db.execSQL("UPDATE contacts SET verification_status='NEEDS_MORE_EVIDENCE' WHERE review_status='NEEDS_REVIEW'")
        db.execSQL("UPDATE contacts SET verification_status='CONFLICT_REVIEW' WHERE review_status='SHARED'")
    }

    private fun addFollowerColumns(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(creators)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        listOf(
            "followers TEXT NOT NULL DEFAULT ''",
            "followers_count INTEGER NOT NULL DEFAULT 0",
            "server_dup INTEGER NOT NULL DEFAULT 0"
        )
            .filter { it.substringBefore(' ') !in columns }
            .forEach { db.execSQL("ALTER TABLE creators ADD COLUMN $it") }
    }

    private fun addPhotoColumn(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(creators)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        listOf("photo_url TEXT NOT NULL DEFAULT ''")
            .filter { it.substringBefore(' ') !in columns }
            .forEach { db.execSQL("ALTER TABLE creators ADD COLUMN $it") }
    }

    private fun addBioExcerptColumn(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(creators)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        listOf("bio_excerpt TEXT NOT NULL DEFAULT ''")
            .filter { it.substringBefore(' ') !in columns }
            .forEach { db.execSQL("ALTER TABLE creators ADD COLUMN $it") }
    }

    private fun addLocationColumns(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(creators)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        listOf(
            "creator_city TEXT NOT NULL DEFAULT ''",
            "creator_region TEXT NOT NULL DEFAULT ''"
        )
            .filter { it.substringBefore(' ') !in columns }
            .forEach { db.execSQL("ALTER TABLE creators ADD COLUMN $it") }
    }

    private fun createReviewTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS contact_review (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, platform TEXT NOT NULL, " +
                "type TEXT NOT NULL, value_norm TEXT NOT NULL, value_display TEXT NOT NULL, " +
                "source TEXT NOT NULL, reason TEXT NOT NULL, first_seen INTEGER NOT NULL, " +
                "last_seen INTEGER NOT NULL, UNIQUE(platform, type, value_norm))"
        )
    }

    /**
     * No foreign key is set here, so audit rows outlive a deleted creator.
     */
    private fun createAuditTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS contact_audit (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, creator_id INTEGER NOT NULL, " +
                "platform TEXT NOT NULL, username_norm TEXT NOT NULL, type TEXT NOT NULL, " +
                "value_norm TEXT NOT NULL, action TEXT NOT NULL, source TEXT NOT NULL, " +
                "at INTEGER NOT NULL)"
        )
    }

    /**
     * Platform and username_norm are copied from creators. If no creator has this id, nothing is
     * inserted and no error is raised.
     */
    private fun audit(
        db: SQLiteDatabase,
        creatorId: Long,
        type: ContactType,
        value: String,
        action: String,
        source: String,
        now: Long
    ) {
        db.execSQL(
            "INSERT INTO contact_audit (creator_id, platform, username_norm, type, value_norm, action, source, at) " +
                "SELECT id, platform, username_norm, ?, ?, ?, ?, ? FROM creators WHERE id=?",
            arrayOf<Any>(type.name, value, action, source, now, creatorId)
        )
    }

    /** Audit actions recorded for one creator, without the read events. */
    fun auditTrail(creatorId: Long): List<String> = readableDatabase.rawQuery(
        "SELECT action, type, value_norm FROM contact_audit WHERE creator_id=? " +
            "AND action NOT IN ('$READ_EXACT','$READ_REPAIRED','$READ_GLYPH') ORDER BY id",
        arrayOf(creatorId.toString())
    ).use { c ->
        buildList { while (c.moveToNext()) add("${c.getString(0)} ${c.getString(1)} ${c.getString(2)}") }
    }

    @Synchronized
    fun queueForReview(
        platform: Platform,
        contacts: List<ContactCandidate>,
        reason: String,
        now: Long = System.currentTimeMillis()
    ): Int {
        val db = writableDatabase
        var added = 0
        db.beginTransaction()
        try {
            // Expiry runs inside the same transaction as the inserts. REVIEW_EXPIRY_MS is
            // 2,592,000,000 ms. Because the test is a strict <, a row last seen exactly that long
            // ago is kept.
            db.execSQL("DELETE FROM contact_review WHERE last_seen<?", arrayOf<Any>(now - REVIEW_EXPIRY_MS))
            // Duplicates within one call are collapsed first, so the same type and value counts at
            // most once in the returned total.
            contacts.distinctBy { it.type to it.normalized }.forEach { contact ->
                val insertedId = db.insertWithOnConflict(
                    "contact_review",
                    null,
                    ContentValues().apply {
                        put("platform", platform.name)
                        put("type", contact.type.name)
                        put("value_norm", contact.normalized)
                        put("value_display", contact.display)
                        put("source", contact.source.name)
                        put("reason", reason)
                        put("first_seen", now)
                        put("last_seen", now)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                // Under CONFLICT_IGNORE, an existing (platform, type, value_norm) row yields -1.
                // Only last_seen is refreshed, and first_seen, reason and source keep their first
                // values.
                if (insertedId == -1L) {
                    db.execSQL(
                        "UPDATE contact_review SET last_seen=? WHERE platform=? AND type=? AND value_norm=?",
                        arrayOf(now, platform.name, contact.type.name, contact.normalized)
                    )
                } else {
                    added++
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // This counts only rows newly inserted, not refreshed ones.
        return added
    }

    /**
     * Synchronized on the same monitor as queueForReview, so a count never runs in the middle of a
     * batch made through this object.
     */
    @Synchronized
    fun reviewCount(): Int = DatabaseUtils.longForQuery(
        readableDatabase,
        "SELECT COUNT(*) FROM contact_review",
        null
    ).toInt()

    /**
     * Newest last_seen comes first, with id breaking ties. ContactType.valueOf and
     * ContactSource.valueOf throw if a stored name is not an enum constant.
     */
    @Synchronized
    fun reviewItems(): List<ReviewItem> = readableDatabase.rawQuery(
        "SELECT platform, type, value_norm, value_display, source, reason, first_seen, last_seen " +
            "FROM contact_review ORDER BY last_seen DESC, id DESC",
        null
    ).use { c ->
        generateSequence { if (c.moveToNext()) c else null }
            .map {
                ReviewItem(
                    platform = Platform.fromName(it.getString(0)),
                    type = ContactType.valueOf(it.getString(1)),
                    normalized = it.getString(2),
                    display = it.getString(3),
                    source = ContactSource.valueOf(it.getString(4)),
                    reason = it.getString(5),
                    firstSeen = it.getLong(6),
                    lastSeen = it.getLong(7)
                )
            }
            .toList()
    }
}
