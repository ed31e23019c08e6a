/*
 * Stores creators and the emails and phone numbers read for them in a local SQLite database, and
 * decides over later passes which contacts to accept. Captures enter through save, which upserts a
 * creator by platform and normalized username, inserts its contacts, flags values that other
 * creators also hold and parks uncertain values in the contact_review table. Reads, additions,
 * corrections and removals are logged in contact_audit. autoReview and reviewAfterCapture use
 * those counts to merge OCR twin creators, delete misread emails and set a creator VERIFIED once
 * no open contact is left outside a confirmed state. query, count and the export methods read the
 * data back, skipping rows flagged as server duplicates.
 */
package com.sylarel.betaagent

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.UnsupportedEncodingException
import kotlin.math.abs
import org.json.JSONException

/**
 * Device-local CRM. Each contact carries source + detected_at so a lead's provenance
 * is always traceable. Upserts by normalized username; partial success is kept (a lead with some
 * valid contacts is stored even if others went to review). Writes are synchronized so concurrent
 * calls can't race.
 */
class LeadDatabase(
    context: Context,
    name: String = "sylarel_leads.db"
) : SQLiteOpenHelper(context, name, null, 9) {

    /**
     * Holds thresholds and pure string matchers that need no database; the matchers compare
     * usernames or email addresses exactly as they are passed in.
     */
    companion object {
        /**
         * Shortest username, in characters, that suffixCopy and mergeOcrDuplicateCreators will
         * consider as a possible OCR twin; shorter handles are never merged.
         */
        private const val MIN_MERGE_USERNAME = 5
        /**
         * Shortest email local part for which misreadOf, leadingLetterCopy and the skeleton rule
         * in resolveEmailMisreads compare look-alike glyphs.
         */
        private const val MIN_MISREAD_LOCAL = 5
        /**
         * Per-type cap in save: with three distinct PHONE values stored, a fourth new one goes to
         * the review table as EXTRA_CONTACT; WHATSAPP values are counted separately against the
         * same cap.
         */
        private const val MAX_PHONES_PER_CREATOR = 3
        /**
         * Per-creator cap in save for distinct EMAIL values: with four stored, a fifth new address
         * is queued as EXTRA_CONTACT instead of being stored.
         */
        private const val MAX_EMAILS_PER_CREATOR = 4
        /**
         * Audit action for a read at or above EXACT_CONFIDENCE; exactReads counts these rows.
         */
        const val READ_EXACT = "READ_EXACT"
        /**
         * Lifetime ceiling on logged reads per action for one creator, type and value; once 10
         * rows of an action exist, recordRead stops adding that action.
         */
        const val MAX_READS = 10L
        /**
         * Minimum gap between logged reads of the same value for one creator; a read 999 ms after
         * the last logged one is dropped, and one at 1000 ms is kept.
         */
        const val READ_SPACING_MS = 1_000L
        /**
         * reviewOne marks a contact OCR_CONFIRMED once it has at least this many READ_EXACT rows
         * and no earlier case in its decision applies.
         */
        const val MIN_EXACT_READS = 2
        /**
         * Confidence boundary: recordRead logs READ_EXACT at or above it, contactValues writes
         * EXACT_READ evidence at or above it, and reviewOne treats a stored confidence below it as
         * a repaired read.
         */
        const val EXACT_CONFIDENCE = 0.80
        const val OCR_CONFIRMED = "OCR_CONFIRMED"
        const val SOURCE_CONFIRMED = "SOURCE_CONFIRMED"
        const val AUTO_CORRECTED = "AUTO_CORRECTED"
        const val IDENTITY_CONFIRMED = "IDENTITY_CONFIRMED"
        const val API_CONFIRMED = "API_CONFIRMED"
        /**
         * A contact reaching any of these five states passes reviewOne and gets review_status
         * 'OK'; applyApiProfile leaves the verification_status of rows already in one of them as
         * it is.
         */
        private val CONFIRMED_STATES = setOf(
            OCR_CONFIRMED, SOURCE_CONFIRMED, AUTO_CORRECTED, IDENTITY_CONFIRMED, API_CONFIRMED
        )
        /**
         * Reasons reported in ReviewOutcome.keptReason and tallied by autoReview; reviewOne picks
         * conflict first, then invalid, else need more evidence, while the identity and changed
         * reasons come from its early returns.
         */
        const val KEPT_EVIDENCE = "need more evidence"
        const val KEPT_CONFLICT = "conflict review"
        const val KEPT_IDENTITY = "username not readable"
        const val KEPT_INVALID = "invalid"
        const val KEPT_CHANGED = "changed meanwhile"
        /**
         * Audit actions for repaired and glyph-dropped reads; auditTrail hides these together with
         * READ_EXACT.
         */
        const val READ_REPAIRED = "READ_REPAIRED"
        const val READ_GLYPH = "READ_GLYPH"
        /**
         * Default verification_status given to existing contact rows when addCorrectionColumns
         * adds the column.
         */
        const val FORMAT_VALID = "FORMAT_VALID"
        const val CONFLICT_REVIEW = "CONFLICT_REVIEW"
        const val NEEDS_MORE_EVIDENCE = "NEEDS_MORE_EVIDENCE"
        const val INVALID = "INVALID"
        /**
         * Dictionary for the split in identityMatch: an email local part may mix identity tokens
         * with these words. The set union drops repeats such as "art", "studio" and "the".
         */
        private val COMMON_WORDS: Set<String> = setOf(
            "official", "work", "works", "profile", "collab", "collabs", "collaboration",
            "business", "contact", "connect", "mgmt", "management", "team", "media", "info",
            "booking", "bookings", "promo", "promos", "promotion", "promotions", "ads", "pr",
            "mail", "email", "real", "the", "its", "iam", "hello", "hi", "inquiry", "inquiries",
            "enquiry", "enquiries", "brand", "brands", "creator", "vlog", "vlogs", "blog", "blogs",
            "studio", "digital", "music", "films", "art", "style", "life"
        ) + setOf("cushion", "interiors", "interior", "art", "studio", "creative", "designs", "design", "cushions", "home", "decor", "tokens", "token", "the", "feed")
        /**
         * Matches a local part that is itself a provider domain such as gmail.com; the whole local
         * part must match, not a substring. resolveEmailMisreads removes such addresses when the
         * creator also has a normal one.
         */
        private val JUNK_LOCAL =
            Regex("(?:gmail|googlemail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail)\\.(?:com|in|co\\.in)")
        /**
         * Thirty days in milliseconds (2,592,000,000); queueForReview deletes review rows whose
         * last_seen is older than now minus this.
         */
        const val REVIEW_EXPIRY_MS = 30L * 24 * 60 * 60 * 1000

        // Tail-based OCR-misread match. Two tails are treated as the same username when they differ
        // only by dropped '_' or '.', a stray leading '6', a single look-alike glyph swap
        // (i/l/1, o/0), or one doubled letter inserted or lost.
        internal fun ocrUsernameMisread(a: String, b: String): Boolean {
            // Checked before the equality and length guard so that readings differing by several
            // dots or underscores still match, e.g. "j.a.n.e" and "jane" strip to the same string.
            if (punctuationDropped(a, b)) return true
            // Past this point the lengths differ by at most one, so only a single-character change
            // is left to test.
            if (a == b || abs(a.length - b.length) > 1) return false
            // Tried both ways round, so either reading may carry the extra leading '6'.
            if (leadingSixCopy(a, b) || leadingSixCopy(b, a)) return true
            if (a.length == b.length) {
                // Example: "ja1ne" and "jalne" differ only at index 2, and skeleton maps both '1'
                // and 'l' to '1', so they match; two differing positions never match.
                val diff = a.indices.filter { a[it] != b[it] }
                return diff.size == 1 && skeleton(a[diff[0]].toString()) == skeleton(b[diff[0]].toString())
            }
            val (shorter, longer) = if (a.length < b.length) a to b else b to a
            // i is the first index where the two readings diverge, or the end of the shorter one
            // when it is a prefix of the longer.
            val i = shorter.indices.firstOrNull { shorter[it] != longer[it] } ?: shorter.length
            // The extra character must repeat one of its neighbours.
            if (shorter.substring(i) == longer.substring(i + 1)) {
                // Example: "ana" and "anna" diverge at i=2; "a" equals the longer string from
                // index 3, and longer[1]='n' equals longer[2], so the extra 'n' counts as a
                // doubled letter.
                if (longer.getOrNull(i - 1) == longer[i]) return true
                if (longer.getOrNull(i + 1) == longer[i]) return true
            }
            return false
        }

        /**
         * Prefix test for a reading that gained or lost up to three trailing characters; both must
         * be at least MIN_MERGE_USERNAME long. Example: "janedoe" and "janedoe12" pass, "jane" and
         * "janex" fail on length.
         */
        internal fun suffixCopy(a: String, b: String): Boolean {
            if (minOf(a.length, b.length) < MIN_MERGE_USERNAME || a == b || abs(a.length - b.length) > 3) return false
            return a.startsWith(b) || b.startsWith(a)
        }

        /**
         * Directional: only a may carry the leading '6'. Example: "6jane_doe" against "janedoe"
         * matches through the punctuation test once the '6' is dropped.
         */
        internal fun leadingSixCopy(a: String, b: String): Boolean =
            a.startsWith('6') && (a.drop(1) == b || punctuationDropped(a.drop(1), b))

        // True when a and b differ only by '_' or '.' characters.
        // Returns false when they are identical. The stripping is local to the comparison.
        internal fun punctuationDropped(a: String, b: String): Boolean {
            if (a == b) return false
            fun bare(s: String) = s.filter { it != '_' && it != '.' }
            // bare(a) must be non-empty, so two strings made only of '_' and '.' never count as
            // the same username.
            return bare(a).isNotEmpty() && bare(a) == bare(b)
        }

        /**
         * Lower-cases and folds look-alikes so OCR confusions compare equal: "Olivia" becomes
         * "011v1a". Other characters, digits included, pass through unchanged.
         */
        internal fun skeleton(local: String): String = local.lowercase().map { when (it) { 'l', 'i' -> '1'; 'o' -> '0'; else -> it } }.joinToString("")
        internal fun misreadOf(a: String, b: String): Boolean {
            if (a == b || a.substringAfter('@') != b.substringAfter('@')) return false
            val candidateName = a.substringBefore('@')
            val storedName = b.substringBefore('@')
            if (minOf(candidateName.length, storedName.length) < MIN_MISREAD_LOCAL) return false
            val candidateSkeleton = skeleton(candidateName)
            val storedSkeleton = skeleton(storedName)
            // The two extra clauses accept one leading letter added on either side, e.g. "xjolly"
            // against "jolly" on the same domain.
            return candidateSkeleton == storedSkeleton ||
                (candidateName.first().isLetter() && skeleton(candidateName.drop(1)) == storedSkeleton) ||
                (storedName.first().isLetter() && skeleton(storedName.drop(1)) == candidateSkeleton)
        }

        internal fun leadingLetterCopy(x: String, y: String): Boolean {
            val candidateName = x.substringBefore('@')
            val storedName = y.substringBefore('@')
            return x.substringAfter('@') == y.substringAfter('@') &&
                storedName.length >= MIN_MISREAD_LOCAL && candidateName.length == storedName.length + 1 &&
                candidateName.first().isLetter() && skeleton(candidateName.drop(1)) == skeleton(storedName)
        }

        /**
         * Identity tokens for email checks: alphanumeric runs of the username, letter-or-digit
         * runs of the display name in any script, plus the username with all separators removed,
         * keeping tokens of three or more characters. Example: "jane.doe" with "Jane Doe" gives
         * jane, doe and janedoe.
         */
        private fun identityIds(username: String, displayName: String): Set<String> = (
            Regex("[a-z0-9]+").findAll(username.lowercase()).map { it.value } +
                Regex("[\\p{L}0-9]+").findAll(displayName.lowercase()).map { it.value } +
                sequenceOf(username.lowercase().filter(Char::isLetterOrDigit))
        ).filter { it.length >= 3 }.toSet()

        /**
         * Looser than identityMatch: true as soon as the cleaned local part contains any identity
         * token of four or more characters, whatever surrounds it.
         */
        internal fun identityToken(email: String, username: String, displayName: String): Boolean {
            val local = email.substringBefore('@').lowercase().filter(Char::isLetterOrDigit)
            return identityIds(username, displayName).any { it.length >= 4 && local.contains(it) }
        }

        // A personal address counts only when its local part contains an identity token and
        // splits entirely into identity tokens and common words.
        internal fun identityMatch(email: String, username: String, displayName: String): Boolean {
            val local = email.substringBefore('@').lowercase().filter(Char::isLetterOrDigit)
            // Requires at least five letters or digits and no look-alike digit anomaly, so a local
            // part with a '0' between two letters is never matched to an identity.
            if (local.length < 5 || digitRunAnomalies(email) > 0) return false
            val identity = identityIds(username, displayName)
            // At least one token of four or more characters must appear; common words alone, such
            // as "infobooking", do not qualify.
            if (identity.none { it.length >= 4 && local.contains(it) }) return false
            val words = identity + COMMON_WORDS
            // reachable[k] means the first k characters split into known words, filled left to
            // right. Example with tokens jane, doe and janedoe: "janedoebooking" reaches 4, 7 and
            // 14, so it matches, while "janedoe123" stops at 7.
            val reachable = BooleanArray(local.length + 1).also { it[0] = true }
            for (start in local.indices) {
                if (!reachable[start]) continue
                for (word in words) if (local.startsWith(word, start)) reachable[start + word.length] = true
            }
            return reachable[local.length]
        }

        internal fun digitRunAnomalies(email: String) = email.substringBefore('@').indices.count { index ->
            val previous = email.getOrNull(index - 1); val next = email.getOrNull(index + 1)
            when (email[index]) {
                '0' -> previous?.isLetter() == true && next?.isLetter() == true
                '1' -> previous?.isLetter() == true && next?.isLetter() == true
                'l', 'i', 'o' -> previous?.isDigit() == true || next?.isDigit() == true
                else -> false
            }
        }
    }

    /**
     * True only when the contact is stored for that creator with review_status 'OK'; the username
     * is normalized here, but valueNorm is compared as given, so callers pass the normalized
     * value.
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

    override fun onConfigure(db: SQLiteDatabase) {
        // Turns on foreign keys for each connection so deleting a creator cascades to its
        // contacts; contact_audit has no foreign key and keeps its rows.
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Index creation runs on every open rather than in onCreate or onUpgrade, so databases at any
     * schema version get them; read-only connections are skipped because they cannot create
     * indexes.
     */
    override fun onOpen(db: SQLiteDatabase) {
        if (!db.isReadOnly) {
            db.execSQL("CREATE INDEX IF NOT EXISTS contact_audit_value ON contact_audit(creator_id, type, value_norm)")
            db.execSQL("CREATE INDEX IF NOT EXISTS creators_name ON creators(platform, display_name)")
        }
    }

    /**
     * Builds the version 9 schema by creating the base tables and then running the same column
     * helpers that onUpgrade uses; the helpers skip columns that already exist.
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
        // Serves the lookups by type and value_norm that detect a contact held by more than one
        // creator.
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
     * Each step runs for every older version, in ascending order, so a version 1 database receives
     * all seven steps.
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
     * Overrides the default downgrade, which throws, so a database whose stored version is newer
     * than 9 keeps its schema and data and still opens.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Adds the correction-tracking columns to contacts when missing, then backfills them:
     * original_value copies value_display, and review states NEEDS_REVIEW and SHARED map to
     * NEEDS_MORE_EVIDENCE and CONFLICT_REVIEW.
     */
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
            // SQLite needs a default for a NOT NULL column added by ALTER TABLE; each definition
            // supplies one, so existing rows get a value.
            db.execSQL("ALTER TABLE contacts ADD COLUMN $it")
        }
        db.execSQL("UPDATE contacts SET original_value=value_display WHERE original_value=''")
        db.execSQL("UPDATE contacts SET verification_status='NEEDS_MORE_EVIDENCE' WHERE review_status='NEEDS_REVIEW'")
        db.execSQL("UPDATE contacts SET verification_status='CONFLICT_REVIEW' WHERE review_status='SHARED'")
    }

    /**
     * Adds follower text, its parsed count and the server_dup flag to creators when missing;
     * server_dup=0 is what query, autoReview and the merge filter on.
     */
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

    /**
     * Adds photo_url when missing; applyApiPhoto fills it.
     */
    private fun addPhotoColumn(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(creators)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        listOf("photo_url TEXT NOT NULL DEFAULT ''")
            .filter { it.substringBefore(' ') !in columns }
            .forEach { db.execSQL("ALTER TABLE creators ADD COLUMN $it") }
    }

    /**
     * Adds bio_excerpt when missing; save writes up to 400 characters of the captured text into
     * it.
     */
    private fun addBioExcerptColumn(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(creators)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        listOf("bio_excerpt TEXT NOT NULL DEFAULT ''")
            .filter { it.substringBefore(' ') !in columns }
            .forEach { db.execSQL("ALTER TABLE creators ADD COLUMN $it") }
    }

    /**
     * Adds creator_city and creator_region when missing; save and applyApiLocation fill them from
     * LocationExtractor.
     */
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

    /**
     * Holds contacts not linked to any creator; UNIQUE(platform, type, value_norm) lets
     * queueForReview insert or touch exactly one row per value.
     */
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
     * Copies platform and username_norm into each row; creator_id has no foreign key, so rows
     * outlive their creator.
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
     * Takes platform and username_norm from the creator row via INSERT ... SELECT, so nothing is
     * written when creatorId does not exist.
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

    /**
     * Returns how many values were newly inserted; values already waiting only get last_seen moved
     * to now, keeping first_seen, source and reason. Called inside save's transaction it nests, so
     * its rows commit or roll back with save's.
     */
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
            // Expired rows are purged first, so a value idle for longer than REVIEW_EXPIRY_MS is
            // re-inserted with a fresh first_seen and counted as added.
            db.execSQL("DELETE FROM contact_review WHERE last_seen<?", arrayOf<Any>(now - REVIEW_EXPIRY_MS))
            // Repeats within one call are dropped by (type, normalized), so the first candidate's
            // display and source win.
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
                // -1 means UNIQUE(platform, type, value_norm) already holds this value.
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
        return added
    }

    /**
     * Counts every row in contact_review across platforms; autoReview reports it as unlinked.
     */
    @Synchronized
    fun reviewCount(): Int = DatabaseUtils.longForQuery(
        readableDatabase,
        "SELECT COUNT(*) FROM contact_review",
        null
    ).toInt()

    /**
     * Newest activity first; id breaks ties between rows touched at the same millisecond.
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


    /** Upsert one lead. [now] is passed in so tests can control time. */
    @Synchronized
    fun save(lead: LeadCandidate, now: Long): SaveReport {
        // The platform-normalized handle is both the lookup key and the stored username; an empty
        // result means no usable handle.
        val username = lead.platform.normalizeUsername(lead.username)
        // Follower counts are kept for Instagram leads only.
        val followers = if (lead.platform == Platform.INSTAGRAM) lead.followers else ""

        // Review contacts are queued regardless of what happens next, so count them once, up front.
        val queuedUpFront = if (lead.review.isEmpty()) 0
            else queueForReview(
                lead.platform,
                lead.review,
                lead.reviewReason.ifEmpty { "AMBIGUOUS" },
                now,
            )

        // Review contacts were already counted in queuedUpFront above.
        if (username.isEmpty()) {
            // No readable username → can't key a CRM record. Any contacts we DID read are kept for
            // manual review rather than discarded (REVIEW_QUEUED, not NOT_QUALIFIED).
            if (lead.contacts.isEmpty() && lead.review.isEmpty()) {
                // Nothing at all was read, so nothing is queued or stored.
                return SaveReport(SaveStatus.NOT_QUALIFIED, -1)
            }
            // Normal contacts join the review table too, tagged USERNAME_UNREADABLE, and their
            // new-row count adds to the up-front one.
            val queued = if (lead.contacts.isEmpty()) 0
                else queueForReview(lead.platform, lead.contacts, "USERNAME_UNREADABLE", now)
            return SaveReport(SaveStatus.REVIEW_QUEUED, -1, queuedUpFront + queued)
        }
        // Only review contacts: there is no saved contact, so no creator record is touched.
        if (lead.contacts.isEmpty() && lead.review.isNotEmpty()) {
            return SaveReport(SaveStatus.REVIEW_QUEUED, -1, queuedUpFront)
        }

        // From here the creator and contact writes run in one transaction; an early return inside
        // it ends without setTransactionSuccessful and rolls back.
        val db = writableDatabase
        db.beginTransaction()
        try {
            var creatorId = findCreator(db, lead.platform, username)
            // An existing creator continues even with no contacts, so a capture can still refresh
            // its name, bio, location and followers.
            val isNew = creatorId < 0
            // A creator is created only together with a contact to save, never on a bare username.
            if (isNew) {
                // Reached only when both contacts and review are empty, since earlier returns
                // cover empty usernames and review-only leads; nothing is created.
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
            // The reopened flag compares against this value. For a creator inserted just above it is
            // NEEDS_REVIEW.
            val previousVerification = db.rawQuery(
                "SELECT verification FROM creators WHERE id=?",
                arrayOf(creatorId.toString()),
            ).use { cursor ->
                cursor.moveToFirst()
                Verification.valueOf(cursor.getString(0))
            }
            // Prior follower text, compared below so followers are rewritten only when the capture
            // brings a different non-empty value.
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
                    ContactType.EMAIL -> MAX_EMAILS_PER_CREATOR
                    ContactType.PHONE, ContactType.WHATSAPP -> MAX_PHONES_PER_CREATOR
                }
                // Counts this creator's other values of the same type, excluding the candidate.
                // Example: four stored emails and a fifth new one give 4 >= 4, so it is queued;
                // re-reading one of the four gives 3 and proceeds.
                val capReached = DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM contacts WHERE creator_id=? AND type=? AND value_norm<>?",
                    arrayOf(creatorId.toString(), c.type.name, c.normalized),
                ) >= cap
                // findContact lets an already stored value through even at the cap, so its read
                // and detected_at still update.
                if (capReached && !findContact(db, creatorId, c)) {
                    queueForReview(lead.platform, listOf(c), "EXTRA_CONTACT", now)
                    return@forEach
                }
                // The same contact read again from this creator: record the read; the existing row
                // is kept and only its detected_at is refreshed below.
                if (findContact(db, creatorId, c)) recordRead(db, creatorId, c, now)
                // UNIQUE(creator_id, type, value_norm) turns a repeat into -1 instead of a second
                // row; the original value_display, source and confidence stay.
                val inserted = db.insertWithOnConflict(
                    "contacts", null, contactValues(creatorId, c, now), SQLiteDatabase.CONFLICT_IGNORE,
                )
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
                // Counted only for rows actually inserted; the total drives status UPDATED and the
                // VERIFIED guard below.
                added++
                audit(db, creatorId, c.type, c.normalized, "ADDED", c.source.name, now)
                // Logs the first read as evidence; recordRead's spacing looks only at read
                // actions, so the ADDED row just written does not suppress it.
                recordRead(db, creatorId, c, now)
                // Counts holders of the same type and value among other creators on any platform.
                val elsewhere = DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM contacts WHERE type=? AND value_norm=? AND creator_id<>?",
                    arrayOf(c.type.name, c.normalized, creatorId.toString()),
                )
                if (elsewhere > 0) {
                    shared++
                    // Reopen any already-Verified creator that shares the contact.
                    audit(db, creatorId, c.type, c.normalized, "SHARED_FLAGGED", c.source.name, now)
                    // Collected before the updates below, which would otherwise already have
                    // turned these creators NEEDS_REVIEW.
                    db.rawQuery(
                        "SELECT c.creator_id FROM contacts c JOIN creators cr ON cr.id=c.creator_id " +
                            "WHERE c.type=? AND c.value_norm=? AND c.creator_id<>? AND cr.verification=? " +
                            "ORDER BY c.creator_id",
                        arrayOf(c.type.name, c.normalized, creatorId.toString(), Verification.VERIFIED.name),
                    ).use { cursor -> while (cursor.moveToNext()) reopened.add(cursor.getLong(0)) }
                    // Marks every row holding this value, the one just inserted included, across
                    // all creators.
                    db.execSQL(
                        "UPDATE contacts SET review_status='SHARED', verification_status='CONFLICT_REVIEW' " +
                            "WHERE type=? AND value_norm=?",
                        arrayOf(c.type.name, c.normalized),
                    )
                    // Sets each holder to NEEDS_REVIEW, this creator included, so the verification
                    // read after the loop reflects it.
                    db.execSQL(
                        "UPDATE creators SET verification=? WHERE id IN " +
                            "(SELECT creator_id FROM contacts WHERE type=? AND value_norm=?)",
                        arrayOf(Verification.NEEDS_REVIEW.name, c.type.name, c.normalized),
                    )
                }
            }

            // Read again after the loop, since shared-contact handling may have changed this
            // creator's verification.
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
            // Example: an empty stored name and a plausible new one give true; a plausible stored
            // name on a creator that is not VERIFIED is kept even against a confident read.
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

            // Counts this creator's contacts in NEEDS_REVIEW or SHARED; any one of them holds the
            // creator in NEEDS_REVIEW below, unless the VERIFIED guard applies first.
            val openForCreator = DatabaseUtils.longForQuery(
                db,
                "SELECT COUNT(*) FROM contacts WHERE creator_id=? AND review_status<>'OK'",
                arrayOf(creatorId.toString()),
            )
            // Cases are tried in order. Example: a new creator with a confident plausible name and
            // no open contacts becomes DETECTED; the same capture with one needs-review contact
            // becomes NEEDS_REVIEW, and a creator with no name ends NEEDS_REVIEW.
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
            if (lead.rawText.isNotBlank()) {
                // Stores at most the first 400 characters, replacing the previous excerpt.
                db.execSQL("UPDATE creators SET bio_excerpt=? WHERE id=?",
                    arrayOf(lead.rawText.take(400), creatorId))
            }
            // "City, Region" mentioned in the bio; stored only when a place is named.
            LocationExtractor.find(lead.rawText)?.let { (city, region) ->
                db.execSQL("UPDATE creators SET creator_city=?, creator_region=? WHERE id=?",
                    arrayOf(city, region, creatorId))
            }
            // Always false for non-Instagram leads, whose followers were blanked above.
            val followersChanged = followers.isNotEmpty() && followers != previousFollowers
            if (followersChanged) {
                // The parsed number goes to followers_count, next to the raw text.
                val parsed = InstagramScreenAnalyzer.parseCount(followers)
                db.execSQL(
                    "UPDATE creators SET followers=?, followers_count=? WHERE id=?",
                    arrayOf(followers, parsed, creatorId),
                )
            }
            // Bio, location or follower changes alone leave the status DUPLICATE.
            val status = when {
                isNew       -> SaveStatus.NEW
                added > 0   -> SaveStatus.UPDATED
                nameUpdated -> SaveStatus.UPDATED
                else        -> SaveStatus.DUPLICATE
            }
            // updated_at moves on every save that reaches this point, duplicates included, so
            // pendingExportRows picks the creator up again.
            db.execSQL(
                "UPDATE creators SET display_name=?, verification=?, last_status=?, updated_at=? WHERE id=?",
                arrayOf(displayName, verificationAfter.name, status.name, now, creatorId),
            )
            db.setTransactionSuccessful()
            // Example: the creator was stored VERIFIED, a new contact is shared with another
            // creator, and the final state is NEEDS_REVIEW, so reopened is true.
            return SaveReport(
                status, creatorId, added, shared,
                reopened = previousVerification == Verification.VERIFIED &&
                    verificationAfter == Verification.NEEDS_REVIEW,
                reopenedOthers = reopened.toList(),
            )
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Row for a freshly read contact; correction_reason, verified_at and last_checked_at take
     * their column defaults, and original_value starts equal to the display text.
     */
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
            put("original_value", c.display)
            put("verification_status", if (c.needsReview) "NEEDS_MORE_EVIDENCE" else "FORMAT_VALID")
            // Example: confidence 0.85 is recorded as EXACT_READ, 0.79 as OCR_REPAIRED.
            put("evidence_type", if (c.confidence >= EXACT_CONFIDENCE) "EXACT_READ" else "OCR_REPAIRED")
        }

    /**
     * Exact match on creator, type and normalized value, whatever the row's review state.
     */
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
            c.confidence >= EXACT_CONFIDENCE -> "READ_EXACT"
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
        // Example: a read logged at t=0 drops another at t=500 and keeps one at t=1000; a now
        // earlier than the last read falls outside the range and is logged.
        if (last >= 0 && now - last in 0 until READ_SPACING_MS) return
        // The lifetime count is per action, so a value can gather up to 10 READ_EXACT and,
        // separately, up to 10 READ_REPAIRED rows.
        val lifetime = DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM contact_audit WHERE creator_id=? AND type=? AND value_norm=? AND action=?",
            args + action,
        )
        if (lifetime >= MAX_READS) return
        audit(db, creatorId, c.type, c.normalized, action, c.source.name, now)
    }

    /** Outcome of reviewing one creator; [keptReason] is null when the creator ended up verified. */
    private class ReviewOutcome(
        /** Why it can't be verified, or null when it's fine. */
        val keptReason: String?,
        val corrected: Boolean = false,
        val removed: Int = 0,
        /** Whether fixing cleared anything — only meaningful when [keptReason] is set. */
        val changed: Boolean = true,
    )

    /**
     * Counts READ_EXACT rows for one value of one creator, including any moved over by a merge.
     */
    private fun exactReads(db: SQLiteDatabase, creatorId: Long, type: String, value: String): Int =
        DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM contact_audit WHERE creator_id=? AND type=? " +
                "AND value_norm=? AND action='READ_EXACT'",
            arrayOf(creatorId.toString(), type, value),
        ).toInt()

    /**
     * Reviews every creator still flagged `NEEDS_REVIEW`, optionally looking up Instagram profiles
     * through [lookup] first.
     *
     * Returns per-category counts so the UI can say what was and wasn't resolved.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun autoReview(
        isCancelled: () -> Boolean = { false },
        progress: (checked: Int, total: Int) -> Unit = { _, _ -> },
        now: Long = System.currentTimeMillis(),
        lookup: ProfileLookup? = null,
    ): AutoReviewResult {
        // Collapse creators captured more than once by OCR before reviewing them.
        val ocrMerged = mergeOcrDuplicateCreators(now).size
        // The id list is taken under the same lock as the synchronized methods, but the loop below
        // runs without it, so captures may interleave; reviewOne re-checks each creator's state.
        val ids = synchronized(this) {
            readableDatabase.rawQuery(
                "SELECT id FROM creators WHERE verification=? AND server_dup=0 ORDER BY id",
                arrayOf("NEEDS_REVIEW"),
            ).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
        }
        // Reason to count, kept in key order, for creators left unverified.
        val kept = sortedMapOf<String, Int>()
        var verified = 0
        var corrected = 0
        var misreadsRemoved = 0
        var notChanged = 0
        var checked = 0

        // Profile lookups stop for the rest of the sweep once the API refuses or fails.
        var activeLookup = lookup
        var apiChecked = 0
        // Indexes follow the IntArray returned by applyApiProfile.
        val apiCounts = IntArray(3)   // confirmed, corrected, added
        var apiStopped = ""

        for (id in ids) {
            if (isCancelled()) break
            // Snapshot taken per creator: once a lookup clears activeLookup, only the later creators skip
            // lookups, and this one is still reviewed below.
            val api = activeLookup
            // instagramUsername returns null for other platforms or for creators no longer in
            // NEEDS_REVIEW, so no lookup happens for them.
            val username = if (api != null) instagramUsername(id) else null
            if (username != null) {
                // api is non-null whenever username is.
                when (val found = api!!.lookup(username)) {
                    is ApiLookup.Found -> {
                        apiChecked++
                        applyApiPhoto(id, found.photoUrl, now)
                        applyApiLocation(id, found.biography, now)
                        applyApiProfile(id, BioMatcher.contacts(found.biography), now)
                            .forEachIndexed { i, n -> apiCounts[i] += n }
                    }
                    // A missing account still counts as checked but changes nothing.
                    ApiLookup.NotFound -> apiChecked++   // the account is gone
                    ApiLookup.RateLimited -> { activeLookup = null; apiStopped = "Instagram limit reached" }
                    ApiLookup.AuthExpired -> { activeLookup = null; apiStopped = "Instagram login expired" }
                    is ApiLookup.Failed -> { activeLookup = null; apiStopped = found.reason }
                }
            }
            // Runs for every creator reached, with or without a lookup.
            val outcome = reviewOne(id, now)
            misreadsRemoved += outcome.removed
            // Record why it isn't verified, by reason, so the summary can say how many
            // were left alone and broken down by what's needed.
            val reason = outcome.keptReason
            if (reason == null) verified++ else kept.merge(reason, 1, Int::plus)
            // Still awaiting review and nothing was changed for it.
            if (outcome.keptReason != null && !outcome.changed) notChanged++
            if (outcome.corrected) corrected++
            checked++
            progress(checked, ids.size)
        }
        // cancelled is true exactly when the loop broke before reaching every id; unlinked is the
        // review-table size at the end.
        return AutoReviewResult(
            pending = ids.size,
            checked = checked,
            verified = verified,
            kept = kept,
            unlinked = reviewCount(),
            cancelled = checked < ids.size,
            corrected = corrected,
            merged = ocrMerged,
            misreadsRemoved = misreadsRemoved,
            apiChecked = apiChecked,
            apiConfirmed = apiCounts[0],
            apiCorrected = apiCounts[1],
            apiAdded = apiCounts[2],
            apiStopped = apiStopped,
            unchanged = notChanged,
        )
    }

    /**
     * Runs the automatic review on a single creator, as it is captured. Returns whether it is left
     * verified.
     */
    fun reviewAfterCapture(id: Long, now: Long = System.currentTimeMillis()): Boolean {
        // The creator we just captured may have been absorbed into another of the same name.
        val target = mergeOcrDuplicateCreators(now, onlyId = id).firstOrNull() ?: id
        // When no merge happens the list is empty and the given id is reviewed; the result is true
        // only for a creator left VERIFIED.
        return reviewOne(target, now).keptReason == null
    }

    /**
     * Returns the stored handle without a leading '@', only for an Instagram creator still in
     * NEEDS_REVIEW; a blank handle gives null.
     */
    @Synchronized
    private fun instagramUsername(id: Long): String? =
        readableDatabase.rawQuery(
            "SELECT username FROM creators WHERE id=? AND platform=? AND verification=?",
            arrayOf(id.toString(), "INSTAGRAM", "NEEDS_REVIEW"),
        ).use { c -> if (c.moveToFirst()) c.getString(0).removePrefix("@").takeIf { it.isNotBlank() } else null }

    @Synchronized
    internal fun applyApiPhoto(id: Long, photoUrl: String, now: Long) {
        // Ignores an empty value or one not beginning with "http"; "https" URLs pass.
        if (photoUrl.isEmpty() || !photoUrl.startsWith("http")) return
        writableDatabase.execSQL(
            "UPDATE creators SET photo_url=?, updated_at=? WHERE id=?",
            arrayOf<Any>(photoUrl, now, id),
        )
    }

    /** Stores the city and region found in the biography, if any. */
    @Synchronized
    internal fun applyApiLocation(id: Long, biography: String, now: Long) {
        // No place named in the biography leaves the stored city and region as they are.
        val loc = LocationExtractor.find(biography) ?: return
        writableDatabase.execSQL(
            "UPDATE creators SET creator_city=?, creator_region=?, updated_at=? WHERE id=?",
            arrayOf<Any>(loc.first, loc.second, now, id),
        )
    }

    /**
     * Per-value counts from contact_audit used by reviewOne: exact and repaired reads, distinct
     * sources of exact reads, the latest read or ADDED time, glyph reads and exact reads from the
     * BIO source.
     */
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
        val counts = IntArray(3)
        /**
         * An empty bio changes nothing, not even existing rows.
         */
        if (bio.isEmpty()) return counts
        val db = writableDatabase

        /**
         * Queried afresh on each call, so later uses see corrections made earlier in the same
         * pass.
         */
        fun saved(): List<Triple<String, String, String>> =
            db.rawQuery("SELECT type, value_norm, review_status FROM contacts WHERE creator_id=?", arrayOf(id.toString())).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                }
            }

        /**
         * Promotes a stored row to OK and API_CONFIRMED, with verified_at and last_checked_at set
         * to now.
         */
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

        /**
         * Only other creators' holdings matter here; a value waiting only in the review table is
         * left alone.
         */
        fun flagIfShared(type: String, value: String) {
            if (DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM contacts WHERE type=? AND value_norm=? AND creator_id<>?",
                    arrayOf(type, value, id.toString()),
                ) == 0L
            ) return
            audit(db, id, ContactType.valueOf(type), value, "SHARED_FLAGGED", "API", now)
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
            // Checked inside the transaction: a creator in any other state, or a missing one, is
            // left untouched.
            if (status != "NEEDS_REVIEW") return counts

            val inBio = bio.map { it.type.name to it.normalized }.toSet()
            // Iterates the rows as loaded when the loop starts; the inner calls to saved() see
            // changes made since.
            for ((type, value, review) in saved()) {
                // Already accepted rows only gain API_CONFIRMED verification_status when the bio
                // shows them and no conflict exists; review_status stays and nothing is counted.
                if (review == "OK") {
                    if ((type to value) in inBio && !conflict(type, value)) {
                        db.execSQL(
                            "UPDATE contacts SET verification_status='API_CONFIRMED', evidence_type='API', last_checked_at=? WHERE creator_id=? AND type=? AND value_norm=? AND verification_status NOT IN (" +
                                CONFIRMED_STATES.joinToString { "'$it'" } + ")",
                            arrayOf<Any>(now, id, type, value),
                        )
                    }
                    continue
                }
                // An open row that the bio shows verbatim is confirmed unless another creator or
                // the review table holds it; a conflicting one stays as it is.
                if ((type to value) in inBio) {
                    if (!conflict(type, value)) {
                        confirm(type, value, "found in the creator's Instagram bio (API)")
                        audit(db, id, ContactType.valueOf(type), value, "API_BIO_MATCH", "API", now)
                        counts[0]++
                    }
                    continue
                }
                // Only emails get the misreading repair; open phone rows absent from the bio stay
                // open.
                if (type != "EMAIL") continue

                // An OCR-read email that differs from exactly one bio email is taken as a misreading of it.
                val real = bio.filter { candidate ->
                    candidate.type == ContactType.EMAIL &&
                        (BioMatcher.ocrVariant(value, candidate.normalized) || leadingLetterCopy(candidate.normalized, value))
                }.map { it.normalized }.distinct().singleOrNull() ?: continue

                // If the correct address is already stored, the misread row is deleted; otherwise
                // it is renamed in place, while its audit rows stay under the old value.
                if (saved().any { it.first == type && it.second == real }) {
                    db.delete("contacts", "creator_id=? AND type=? AND value_norm=?", arrayOf(id.toString(), type, value))
                } else {
                    db.execSQL(
                        "UPDATE contacts SET value_norm=?, value_display=? WHERE creator_id=? AND type=? AND value_norm=?",
                        arrayOf<Any>(real, real, id, type, value),
                    )
                }
                // A conflict from another creator makes flagIfShared mark every holder SHARED; one
                // coming only from the review table leaves the renamed row unconfirmed.
                if (!conflict(type, real)) {
                    confirm(type, real, "OCR reading $value corrected to the Instagram bio (API)")
                } else {
                    flagIfShared(type, real)
                }
                audit(db, id, ContactType.EMAIL, value, "API_CORRECTED", "API", now)
                // The misread value may have been flagged as shared only because of this creator; release it.
                db.execSQL(
                    "UPDATE contacts SET review_status='NEEDS_REVIEW', verification_status='NEEDS_MORE_EVIDENCE', last_checked_at=0 WHERE type=? AND value_norm=? AND review_status='SHARED' AND (SELECT COUNT(DISTINCT creator_id) FROM contacts WHERE type=? AND value_norm=?) = 1 AND NOT EXISTS(SELECT 1 FROM contact_review cr JOIN creators cc ON cc.platform=cr.platform WHERE cc.id=contacts.creator_id AND cr.type=? AND cr.value_norm=?)",
                    arrayOf(type, value, type, value, type, value),
                )
                // Counted once per misread row, whether it was renamed or deleted.
                counts[1]++
            }

            // Computed after the correction pass, so a renamed row counts as already held and is
            // not inserted twice.
            val have = saved().map { it.first to it.second }.toSet()
            for (c in bio.distinctBy { it.type to it.normalized }) {
                if ((c.type.name to c.normalized) in have) continue
                // A value held by another creator or waiting in the review table is still added,
                // but as SHARED and CONFLICT_REVIEW with verified_at 0.
                val shared = conflict(c.type.name, c.normalized)
                // evidence_type is the literal 'API' in the statement; the thirteen parameters
                // fill the other columns in order.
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
                // When another creator holds the value, its rows turn SHARED as well and every
                // holder's verification becomes NEEDS_REVIEW.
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
     * One pass over the read and ADDED rows of a value; SUM over a comparison counts matching rows
     * because SQLite booleans are 0 or 1, and COALESCE turns an empty set into 0.
     */
    private fun evidence(db: SQLiteDatabase, creatorId: Long, type: String, value: String): Evidence =
        db.rawQuery(
            "SELECT COALESCE(SUM(action='READ_REPAIRED'), 0), COUNT(DISTINCT CASE WHEN action='READ_EXACT' THEN source END), COALESCE(MAX(at), 0), COALESCE(SUM(action='READ_GLYPH'), 0), COALESCE(SUM(action='READ_EXACT' AND source='BIO'), 0) FROM contact_audit WHERE creator_id=? AND type=? AND value_norm=? AND action IN ('READ_EXACT','READ_REPAIRED','READ_GLYPH','ADDED')",
            arrayOf(creatorId.toString(), type, value),
        ).use { cursor ->
            cursor.moveToFirst()
            // exact comes from a separate exactReads query; the cursor supplies the other five
            // fields.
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

    /**
     * Decides one creator inside a transaction: confirms it is still NEEDS_REVIEW with a
     * consistent handle, prunes misread emails, then gives each open contact a verdict; the
     * creator becomes VERIFIED only when no verdict falls outside CONFIRMED_STATES.
     */
    @Synchronized
    private fun reviewOne(id: Long, now: Long): ReviewOutcome {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Columns by index: 0 platform, 1 username, 2 username_norm, 3 verification, 4
            // display_name.
            val creator = db.rawQuery(
                "SELECT platform, username, username_norm, verification, display_name FROM creators WHERE id=?",
                arrayOf(id.toString()),
            ).use { cursor ->
                if (cursor.moveToFirst()) listOf(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)) else null
            } ?: return ReviewOutcome(KEPT_CHANGED)
            // A creator deleted, merged away or already decided since the id list was taken is
            // reported as changed meanwhile; nothing has been written yet.
            if (creator[3] != "NEEDS_REVIEW") return ReviewOutcome(KEPT_CHANGED)
            val platform = Platform.fromName(creator[0])
            // A handle that renormalizes differently from its stored key, or a blank one such as
            // an import keyed by contact, cannot be verified.
            if (creator[1].isBlank() || platform.normalizeUsername(creator[1]) != creator[2]) return ReviewOutcome(KEPT_IDENTITY, changed = false)
            // Runs before contacts are loaded, so removed emails are not judged.
            val removed = resolveEmailMisreads(db, id, platform, creator[2], creator[4], now)
            val contacts = db.rawQuery(
                "SELECT type, value_norm, review_status, confidence, verification_status, last_checked_at, COALESCE(correction_reason, ''), source FROM contacts WHERE creator_id=?",
                arrayOf(id.toString()),
            ).use { cursor ->
                buildList { while (cursor.moveToNext()) add(ReviewOneRow(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getString(7))) }
            }
            // With no contacts left the removals still commit; changed reflects whether any were
            // made.
            if (contacts.isEmpty()) {
                db.setTransactionSuccessful()
                return ReviewOutcome(KEPT_EVIDENCE, removed = removed, changed = removed > 0)
            }
            // Three or more different emails from the contact dialog mean the contacts are mixed.
            val mixedContacts = contacts.filter { it.type == "EMAIL" && it.source == "CONTACT_DIALOG" }.map { it.value }.toSet().size >= 3
            // Verdicts of contacts that are not already OK; only these can keep the creator
            // unverified.
            val fates = mutableListOf<String>()
            var changes = removed > 0
            contacts.forEach { contact ->
                // API-confirmed contacts keep their verdict and count as confirmed.
                if (contact.state == "API_CONFIRMED") { fates += contact.state; return@forEach }
                // An email cut off at its tail is incomplete: put it back on review, or to conflict review when it is
                // shared. This runs before the OK short-circuit, so it also catches contacts already marked OK.
                if (contact.type == ContactType.EMAIL.name && ContactExtractor.isEmailTail(contact.value)) {
                    // A fragment already marked SHARED keeps its conflict state and existing
                    // reason.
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
                    // Confidence is capped at 0.5, and a row already checked with the same states
                    // and reason is not rewritten.
                    if (needsUpdate) {
                        db.execSQL(
                            "UPDATE contacts SET review_status=?, verification_status=?, confidence=MIN(confidence, 0.5), correction_reason=?, last_checked_at=? WHERE creator_id=? AND type='EMAIL' AND value_norm=?",
                            arrayOf(review, next, flag, now, id, contact.value),
                        )
                    }
                    // Logged once per email value, however many passes flag it.
                    if (!audited) creatorAudit(db, id, platform.name, creator[2], ContactType.EMAIL.name, contact.value, "FLAGGED_FRAGMENT", now)
                    changes = changes || needsUpdate || !audited
                    fates += next
                    return@forEach
                }
                // An OK contact gives no verdict, so it never holds the creator back.
                if (contact.review == "OK") return@forEach
                // Loaded only for open contacts; it drives the skip test and every case below.
                val ev = evidence(db, id, contact.type, contact.value)
                // Already checked and no new evidence since: skip it.
                if (contact.state == "NEEDS_MORE_EVIDENCE" && contact.checkedAt > 0 && ev.lastAt <= contact.checkedAt) {
                    fates += contact.state
                    return@forEach
                }
                // Unlike save, this check is limited to creators on the same platform.
                val conflict = if (contact.review == "SHARED") true else DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM contacts c JOIN creators other ON other.id=c.creator_id WHERE c.type=? AND c.value_norm=? AND c.creator_id<>? AND other.platform=?",
                    arrayOf(contact.type, contact.value, id.toString(), platform.name),
                ) > 0
                // A matching row in the review table for this platform also counts as a conflict.
                val openRegisterRow = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contact_review WHERE platform=? AND type=? AND value_norm=?", arrayOf(platform.name, contact.type, contact.value)) > 0
                val type = ContactType.entries.firstOrNull { it.name == contact.type }
                // First matching case wins. Example: two READ_EXACT rows from BIO and
                // CONTACT_DIALOG give SOURCE_CONFIRMED; two from BIO alone give OCR_CONFIRMED; one
                // exact dialog read with stored confidence 0.65 gives AUTO_CORRECTED.
                val next = when {
                    mixedContacts && contact.type == ContactType.EMAIL.name -> "CONFLICT_REVIEW"
                    conflict || openRegisterRow -> "CONFLICT_REVIEW"
                    type == null -> "INVALID"
                    // Rebuilds a candidate from the stored value so CompleteFieldGate can judge
                    // completeness; the source is fixed to IMPORTED and the review flag to true.
                    !CompleteFieldGate.complete(ContactCandidate(type, contact.value, contact.value, ContactSource.IMPORTED, contact.confidence, true)) -> "INVALID"
                    ev.exact >= 1 && ev.exactSources >= 2 -> "SOURCE_CONFIRMED"
                    ev.exact >= MIN_EXACT_READS -> "OCR_CONFIRMED"
                    // The same reading in several frames with no letter copy elsewhere: a dropped emoji/logo,
                    // accepted when the email matches the creator.
                    type == ContactType.EMAIL && ev.glyph >= 2 && !hasLetterCopy(db, id, contact.value) && identityMatch(contact.value, creator[1], creator[4]) -> "AUTO_CORRECTED"
                    // A clean exact bio read of an email that matches the creator's username or name.
                    type == ContactType.EMAIL && ev.exactBio >= 1 && ev.repaired == 0 && ev.glyph == 0 && identityMatch(contact.value, creator[1], creator[4]) -> "IDENTITY_CONFIRMED"
                    ev.exact >= 1 && (ev.repaired >= 1 || contact.confidence < EXACT_CONFIDENCE) -> "AUTO_CORRECTED"
                    else -> "NEEDS_MORE_EVIDENCE"
                }
                // The reason text records the counts that chose the verdict, so a changed count
                // also counts as a change below.
                val reason = when (next) {
                    "SOURCE_CONFIRMED" -> "same value read exactly on ${ev.exactSources} different screens"
                    "OCR_CONFIRMED" -> "same value read exactly in ${ev.exact} separate frames"
                    "IDENTITY_CONFIRMED" -> "read cleanly; email name matches the creator's username or name"
                    "AUTO_CORRECTED" -> if (ev.exact >= 1) "OCR-repaired reading confirmed by an exact read" else "emoji/logo read as a letter dropped; same reading in ${ev.glyph} frames"
                    "CONFLICT_REVIEW" -> if (!mixedContacts && !conflict) "same value waiting as unlinked contact" else "MIXED_CONTACTS"
                    "INVALID" -> "incomplete value"
                    else -> "only ${ev.exact} exact read(s)"
                }
                // Passing here is what turns a contact's review_status to OK.
                val passed = next in CONFIRMED_STATES
                // Writes when the verdict passes, changes, gets a new reason, was never checked,
                // or new reads arrived since the last check.
                if (passed || next != contact.state || reason != contact.reason || contact.checkedAt <= 0 || ev.lastAt > contact.checkedAt) {
                    changes = true
                    // Passing rows also become review_status 'OK', which makes later passes skip
                    // them before this point, so the audit row below is normally written once.
                    val review = if (passed) ", review_status='OK', verified_at=?" else ""
                    val where = " WHERE creator_id=? AND type=? AND value_norm=?"
                    if (passed) {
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
            // Every verdict outside the confirmed states, counting duplicates.
            val kept = fates.filter { it !in CONFIRMED_STATES }
            // Example: verdicts OCR_CONFIRMED and API_CONFIRMED leave kept empty and the creator
            // VERIFIED; one NEEDS_MORE_EVIDENCE leaves the creator row untouched.
            if (kept.isEmpty()) db.execSQL("UPDATE creators SET verification=? WHERE id=?", arrayOf("VERIFIED", id))
            db.setTransactionSuccessful()
            // Conflict outranks invalid, which outranks missing evidence, when several verdicts
            // are kept.
            val reason = when { kept.isEmpty() -> null; kept.contains("CONFLICT_REVIEW") -> KEPT_CONFLICT; kept.contains("INVALID") -> KEPT_INVALID; else -> KEPT_EVIDENCE }
            // corrected is reported only for a creator that ended VERIFIED; changed is forced true
            // on verification.
            return ReviewOutcome(reason, corrected = reason == null && (fates.contains("AUTO_CORRECTED") || removed > 0), removed = removed, changed = changes || reason == null)
        } finally { db.endTransaction() }
    }

    /**
     * Unlike audit, takes platform and username directly, so it also writes for creators about to
     * be deleted or just merged, and always records the source AUTO_CORRECT.
     */
    private fun creatorAudit(
        db: SQLiteDatabase, creatorId: Long, platform: String, username: String,
        normalizedType: String, normalizedValue: String, action: String, now: Long
    ) {
        db.execSQL(
            "INSERT INTO contact_audit (creator_id, platform, username_norm, type, value_norm, action, source, at) VALUES (?,?,?,?,?,?,?,?)",
            arrayOf<Any?>(creatorId, platform, username, normalizedType, normalizedValue, action, "AUTO_CORRECT", now)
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
        val rows = mutableListOf<OcrCreatorRow>()
        // Creators without a display name or flagged as server duplicates never take part.
        val sql = "SELECT id, platform, username_norm, display_name, followers, verification FROM creators " +
            "WHERE display_name<>'' AND server_dup=0"
        // With onlyId, only creators sharing its platform and trimmed, lower-cased name are
        // loaded, the creator itself included.
        val cursor = if (onlyId == null) db.rawQuery("$sql ORDER BY id", null)
        // only twins of the given creator: same platform + same (normalized) display name
        else db.rawQuery(
            "$sql AND platform=(SELECT platform FROM creators WHERE id=?) " +
                "AND lower(trim(display_name))=(SELECT lower(trim(display_name)) FROM creators WHERE id=?) " +
                "ORDER BY id",
            arrayOf(onlyId.toString(), onlyId.toString())
        )
        cursor.use {
            while (it.moveToNext()) rows.add(
                OcrCreatorRow(it.getLong(0), it.getString(1), it.getString(2),
                    it.getString(3).trim().lowercase(), it.getString(4), it.getString(5) == "VERIFIED")
            )
        }
        val removed = mutableSetOf<Long>(); val keptIds = mutableListOf<Long>()
        // Only groups with at least two creators can produce a merge.
        val byKey = rows.groupBy { it.platform to it.name }.filterValues { it.size > 1 }
        // Each unordered pair is visited once via a.id < b.id; a creator dropped earlier in the
        // sweep is skipped in later pairs.
        for (group in byKey.values) for (a in group) for (b in group) {
            if (a.id >= b.id || removed.contains(a.id) || removed.contains(b.id)) continue
            if (minOf(a.user.length, b.user.length) < MIN_MERGE_USERNAME) continue
            val aContacts = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contacts WHERE creator_id=?", arrayOf(a.id.toString()))
            val bContacts = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contacts WHERE creator_id=?", arrayOf(b.id.toString()))
            // A contactless side needs weaker proof below.
            val eitherContactless = aContacts == 0L || bContacts == 0L
            // Example: "janedoe" and "6janedoe" form an ocrPair; "jane-doe" and "janedoe" fail
            // both matchers but form a skelPair.
            val ocrPair = ocrUsernameMisread(a.user, b.user) || suffixCopy(a.user, b.user)
            val skelA = usernameSkeleton(a.user); val skelB = usernameSkeleton(b.user)
            // The skeleton (username without non-alphanumerics) collapses readings that
            // differ only in dropped punctuation to one form.
            val followersMatch = a.followers == b.followers
            val skelPair = a.user.isNotEmpty() && skelA == skelB
            // True when the two creators hold at least one identical email.
            val sharedEmail = DatabaseUtils.longForQuery(
                db,
                "SELECT COUNT(*) FROM contacts x JOIN contacts y ON x.type='EMAIL' AND y.type='EMAIL' AND x.value_norm=y.value_norm WHERE x.creator_id=? AND y.creator_id=?",
                arrayOf(a.id.toString(), b.id.toString())
            ) > 0L
            // tightPair narrows suffixCopy to a single extra or missing trailing character; &&
            // binds before ||.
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
            fun creatorUsage(record: OcrCreatorRow): Long =
                DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contacts WHERE creator_id=?", arrayOf(record.id.toString())) * 1_000L +
                    DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contact_audit WHERE creator_id=?", arrayOf(record.id.toString()))
            // Example: both hold contacts and no six or punctuation tie-break applies; a has 2
            // contacts and 5 audit rows (2,005), b has 1 contact and 40 rows (1,040), so a is
            // kept.
            val keep = when {
                aContacts == 0L && bContacts > 0L -> b; bContacts == 0L && aContacts > 0L -> a
                leadingSixCopy(a.user, b.user) -> b
                leadingSixCopy(b.user, a.user) -> a
                // one reading dropped punctuation: the longer reading is kept
                punctuationDropped(a.user, b.user) && a.user.length != b.user.length ->
                    if (a.user.length > b.user.length) a else b
                creatorUsage(b) > creatorUsage(a) -> b
                else -> a
            }
            val drop = if (keep.id == a.id) b else a
            db.beginTransaction()
            try {
                // Drops the twin's contacts the kept creator already holds, so moving the rest
                // cannot break UNIQUE(creator_id, type, value_norm).
                db.execSQL("DELETE FROM contacts WHERE creator_id=? AND EXISTS(SELECT 1 FROM contacts k WHERE k.creator_id=? AND k.type=contacts.type AND k.value_norm=contacts.value_norm)", arrayOf<Any>(drop.id, keep.id))
                db.execSQL("UPDATE contacts SET creator_id=? WHERE creator_id=?", arrayOf<Any>(keep.id, drop.id))
                // History follows the kept creator and is relabelled with its username.
                db.execSQL("UPDATE contact_audit SET creator_id=?, username_norm=? WHERE creator_id=?", arrayOf<Any>(keep.id, keep.user, drop.id))
                // SHARED contacts of the kept creator that no other creator holds any more
                // go back to review.
                db.execSQL(
                    "UPDATE contacts SET review_status='NEEDS_REVIEW', verification_status='NEEDS_MORE_EVIDENCE', last_checked_at=0 " +
                        "WHERE creator_id=? AND review_status='SHARED' AND NOT EXISTS(SELECT 1 FROM contacts o WHERE o.type=contacts.type AND o.value_norm=contacts.value_norm AND o.creator_id<>contacts.creator_id)",
                    arrayOf<Any>(keep.id)
                )
                // Contacts were moved away first, so the cascade from this delete removes nothing.
                db.delete("creators", "id=?", arrayOf(drop.id.toString()))
                // A kept creator that was VERIFIED stays so; any other returns to NEEDS_REVIEW.
                if (!keep.verified) db.execSQL("UPDATE creators SET verification=?, updated_at=? WHERE id=?", arrayOf<Any?>("NEEDS_REVIEW", now, keep.id))
                else db.execSQL("UPDATE creators SET updated_at=? WHERE id=?", arrayOf<Any?>(now, keep.id))
                // The dropped username is logged as the value of a CREATOR-type row.
                creatorAudit(db, keep.id, keep.platform, keep.user, "CREATOR", drop.user, "MERGED_DUPLICATE", now)
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            // keptIds may name one creator several times when it absorbs several twins.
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
        fun covered(x: Set<String>, y: Set<String>) = x.all { xe -> y.any { ye -> ye == xe || misreadOf(xe, ye) } }
        val emailSame = covered(ea, eb) && covered(eb, ea)
        if (!emailSame) return false
        // both sides carry this contact type and the values differ: not the same contacts
        // (an empty side does not conflict)
        for (type in listOf("PHONE", "WHATSAPP")) {
            val va = contactValues(db, a, type); val vb = contactValues(db, b, type)
            // Example: phones {A} against none passes, {A} against {B} fails, and {A, B} against
            // {A} fails, since non-empty sets must be equal.
            if (va.isNotEmpty() && vb.isNotEmpty() && va != vb) return false
        }
        return true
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
        // One stored email with its audit counts; lastExact and firstGlyph are -1 when no such
        // read exists.
        class StoredEmail(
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
             * Confirmed means API-confirmed, or read exactly at least once and containing an
             * identity token.
             */
            val confirmed: Boolean get() = api || (exact > 0 && identityToken(value, user, name))
        }

        // Columns: exact read count, glyph read count, time of the last exact read, time of the
        // first glyph read.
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
        val emails = stored.map { (value, review, verification) ->
            db.rawQuery(auditQuery, arrayOf(id.toString(), value)).use { cursor ->
                cursor.moveToFirst()
                StoredEmail(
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
        // Removed values in order; remove() ignores a value already listed, so each address is
        // deleted and audited once.
        val gone = LinkedHashSet<String>()

        fun remove(e: StoredEmail, action: String) {
            if (!gone.add(e.value)) return
            db.delete(
                "contacts",
                "creator_id=? AND type='EMAIL' AND value_norm=?",
                arrayOf(id.toString(), e.value),
            )
            creatorAudit(db, id, platform.name, user, "EMAIL", e.value, action, now)
        }

        // True when both addresses share a domain and differ only where one has 'g' and the other 'q'.
        fun gqOnly(a: StoredEmail, b: StoredEmail): Boolean {
            if (a.value.substringAfter('@') != b.value.substringAfter('@') || a.local.length != b.local.length) {
                return false
            }
            val differences = a.local.indices.filter { a.local[it] != b.local[it] }
            // Example: "janegarcia" and "janeqarcia" on the same domain differ only at index 4, a
            // g/q pair, so this is true; any other differing letter makes it false.
            return differences.isNotEmpty() &&
                differences.all { setOf(a.local[it], b.local[it]) == setOf('g', 'q') }
        }

        val (junk, real) = emails.partition { JUNK_LOCAL.matches(it.local) }
        // Junk is removed only while a non-junk address exists, and never once it is OK.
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
                    other.local.length >= MIN_MISREAD_LOCAL &&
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

        val afterOcrMisreads = real.filter { it.value !in gone }
        // Only an address read exactly at least twice and carrying an identity token can displace
        // a g/q twin.
        for (e in afterOcrMisreads.filter { it.exact >= MIN_EXACT_READS && identityToken(it.value, user, name) }) {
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

    /**
     * Deletes emails still under review that are a dotted tail of another email of the same
     * creator, for all creators or just one, then returns SHARED rows left with a single holder to
     * review; returns the number deleted.
     */
    private fun dropWrappedEmailTails(db: SQLiteDatabase, now: Long, onlyId: Long? = null): Int {
        // The last column is 1 when review_status is not 'OK', so accepted rows are never dropped.
        val rows = db.rawQuery(
            "SELECT c.id, c.creator_id, c.value_norm, r.platform, r.username_norm, c.review_status<>'OK' FROM contacts c JOIN creators r ON r.id=c.creator_id WHERE c.type='EMAIL'" +
                (if (onlyId == null) "" else " AND c.creator_id=?"),
            onlyId?.let { arrayOf(it.toString()) },
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        EmailTailRow(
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
                // values includes the creator's OK emails, which can serve as the longer address.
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
                    // Other creators still holding the deleted value as SHARED, with no second
                    // holder left, go back to NEEDS_REVIEW and are added to touched.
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
        // Each touched creator's remaining SHARED rows without another holder are reopened, and
        // updated_at moves so export sees the change.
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
     * Keeps letters and digits in any script; "jane.doe_" becomes "janedoe".
     */
    private fun usernameSkeleton(u: String): String = u.filter { it.isLetterOrDigit() }
    /**
     * Flags the creator with this handle as a server duplicate and sets last_status DUPLICATE; the
     * flag is not checked first, so a repeated call updates and audits again. Returns false for an
     * empty handle or an unknown creator.
     */
    @Synchronized
    fun markServerDuplicate(
        platform: Platform,
        username: String,
        owner: String,
        now: Long,
    ): Boolean {
        val norm = platform.normalizeUsername(username)
        if (norm.isEmpty()) return false
        val db = writableDatabase
        val id = db.rawQuery(
            "SELECT id FROM creators WHERE platform=? AND username_norm=?",
            arrayOf(platform.name, norm),
        ).use { if (it.moveToFirst()) it.getLong(0) else -1L }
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
        // Only trimmed, not normalized, so the value must already be in stored value_norm form; a
        // contact of any type matches.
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
        // With several unflagged holders, one call flags one of them, in no order the query fixes;
        // a further call flags the next.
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
        // The count returned is the number of rows update changed.
        val v = ContentValues().apply { put("updated_at", now) }
        return writableDatabase.update(
            "creators", v, "followers<>'' AND server_dup=0", null,
        )
    }

    // --- Query (filters + pagination) ---

    private fun where(f: LeadFilter): Pair<String, Array<String>> {
        // The 1=1 seed lets every filter append with " AND"; server_dup=0 applies to every query
        // built here.
        val sb = StringBuilder(" WHERE 1=1 AND c.server_dup=0")
        val args = ArrayList<String>()
        // An empty id set matches nothing, unlike null, which adds no id filter.
        f.ids?.let { ids ->
            if (ids.isEmpty()) return " WHERE 1=0" to emptyArray()
            sb.append(" AND c.id IN (" + ids.joinToString(",") { "?" } + ")")
            ids.forEach { args.add(it.toString()) }
        }
        f.platform?.let { sb.append(" AND c.platform=?"); args.add(it.name) }
        if (f.hasEmail) sb.appendHas(ContactType.EMAIL, args)
        if (f.hasPhone) sb.appendHas(ContactType.PHONE, args)
        if (f.hasWhatsapp) sb.appendHas(ContactType.WHATSAPP, args)
        // Setting both verifiedOnly and needsReviewOnly matches no rows.
        if (f.verifiedOnly) { sb.append(" AND c.verification=?"); args.add("VERIFIED") }
        if (f.needsReviewOnly) { sb.append(" AND c.verification=?"); args.add("NEEDS_REVIEW") }
        val q = f.search.trim().lowercase()
        if (q.isNotEmpty()) {
            // Backslash is escaped first so the escapes added for % and _ are not doubled.
            // Example: "a_b" becomes "%a\_b%" and matches only a literal underscore.
            val like = "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
            sb.append(
                " AND (c.username_norm LIKE ? ESCAPE '\\'" +
                    " OR lower(c.display_name) LIKE ? ESCAPE '\\'" +
                    " OR EXISTS(SELECT 1 FROM contacts x WHERE x.creator_id=c.id AND x.value_norm LIKE ? ESCAPE '\\'))",
            )
            // One copy of the pattern each for username, display name and contact value.
            args.add(like); args.add(like); args.add(like)
        }
        return sb.toString() to args.toTypedArray()
    }

    private fun StringBuilder.appendHas(type: ContactType, args: MutableList<String>) {
        append(" AND EXISTS(SELECT 1 FROM contacts x WHERE x.creator_id=c.id AND x.type=?)")
        args.add(type.name)
    }

    /**
     * Uses the same where clause as query, so a count and a page with equal filters agree while no
     * write intervenes.
     */
    @Synchronized
    fun count(f: LeadFilter = LeadFilter()): Int {
        val (w, a) = where(f)
        return DatabaseUtils.longForQuery(
            readableDatabase, "SELECT COUNT(*) FROM creators c$w", a,
        ).toInt()
    }

    /**
     * Loads one page of creators, newest updated_at first, then fills each with its contacts and a
     * duplicate flag in two more queries over the page ids.
     */
    @Synchronized
    fun query(f: LeadFilter = LeadFilter(), limit: Int = 50, offset: Int = 0): List<LeadView> {
        val db = readableDatabase
        val (w, a) = where(f)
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
        if (base.isEmpty()) return base
        // Ids come from Long columns, so they are joined into the SQL directly.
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
        // Contacts in insertion order, grouped by creator.
        val contacts = db.rawQuery(
            "SELECT creator_id, type, value_norm, value_display, source, detected_at, confidence, review_status " +
                "FROM contacts WHERE creator_id IN ($ids) ORDER BY id",
            null,
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }
                .map {
                    it.getLong(0) to ContactRow(
                        ContactType.valueOf(it.getString(1)), it.getString(2), it.getString(3),
                        ContactSource.valueOf(it.getString(4)), it.getLong(5), it.getDouble(6),
                        it.getString(7),
                    )
                }
                .groupBy({ it.first }, { it.second })
        }
        // Creators without contacts get an empty list.
        return base.map { it.copy(contacts = contacts[it.id].orEmpty(), duplicate = it.id in dups) }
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
        // A creator missing from watermarks is treated as mark 0, so any row with a positive
        // updated_at is pending. Example: mark 500 with updated_at 700 is pending; 700 with 700 is
        // not.
        val pending = readableDatabase.rawQuery(
            "SELECT id, updated_at FROM creators WHERE server_dup=0", null,
        ).use { c ->
            val out = ArrayList<Long>()
            while (c.moveToNext()) {
                val wm = watermarks[c.getLong(0)] ?: 0L
                if (c.getLong(1) > wm) out.add(c.getLong(0))
            }
            out
        }
        if (pending.isEmpty()) return emptyList()
        // The limit equals the number of pending ids, so none is cut off.
        return query(LeadFilter(ids = pending.toSet()), pending.size, 0)
    }

    /**
     * Applies a manual edit in one transaction: removes the listed contacts, refuses to leave the
     * creator without any, then rewrites handle, profile URL, name and verification.
     */
    @Synchronized
    fun update(
        id: Long,
        username: String,
        displayName: String,
        verified: Boolean,
        removeContacts: List<ContactRow>,
    ): UpdateResult {
        val db = writableDatabase
        val platform = db.rawQuery(
            "SELECT platform FROM creators WHERE id=?", arrayOf(id.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) Platform.fromName(cursor.getString(0)) else null
        } ?: return UpdateResult.NOT_FOUND
        val normalizedHandle = platform.normalizeUsername(username)
        // Checked before the transaction starts, so an empty handle changes nothing.
        if (normalizedHandle.isEmpty()) return UpdateResult.INVALID_USERNAME
        db.beginTransaction()
        try {
            removeContacts.forEach { contact ->
                if (db.delete(
                        "contacts",
                        "creator_id=? AND type=? AND value_norm=?",
                        arrayOf(id.toString(), contact.type.name, contact.normalized),
                    ) > 0) {
                    // Audited only when a row was actually deleted.
                    audit(db, id, contact.type, contact.normalized, "REMOVED_BY_USER", "USER", System.currentTimeMillis())
                }
            }
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM contacts WHERE creator_id=?", arrayOf(id.toString())) == 0L) {
                // Returning here without setTransactionSuccessful rolls back the deletions above.
                return UpdateResult.NO_CONTACT_LEFT
            }
            // username and username_norm both get the normalized handle; a handle already used on
            // the platform breaks UNIQUE(platform, username_norm) and lands in the catch below.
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
            if (verified) {
                // Marking verified sets every contact of the creator to OK but leaves
                // verification_status as it was.
                db.execSQL("UPDATE contacts SET review_status='OK' WHERE creator_id=?", arrayOf<Any>(id))
            }
            db.setTransactionSuccessful()
            return UpdateResult.OK
        } catch (_: SQLiteConstraintException) {
            // The transaction rolls back, so removed contacts return.
            return UpdateResult.DUPLICATE_USERNAME
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun delete(id: Long): Boolean {
        val db = writableDatabase
        // Contacts go with the creator through ON DELETE CASCADE, enabled in onConfigure; audit
        // rows remain.
        return db.delete("creators", "id=?", arrayOf(id.toString())) > 0
    }

    @Synchronized
    fun deleteAll(): Int {
        val db = writableDatabase
        // Contacts are deleted before creators and contact_audit is not cleared; the return value
        // counts creators only.
        db.delete("contact_review", null, null)
        db.delete("contacts", null, null)
        return db.delete("creators", null, null)
    }

    /** Imports legacy records as Instagram creators. */
    @Synchronized
    fun importLegacy(records: List<CreatorRecord>, now: Long = System.currentTimeMillis()): Int {
        val db = writableDatabase
        var imported = 0
        db.beginTransaction()
        try {
            records.forEach { record ->
                val handle = Platform.INSTAGRAM.normalizeUsername(record.handle)
                // A record without a handle is keyed by "contact:" plus its lower-cased email, or
                // its phone when the email is empty.
                val key = handle.ifEmpty { "contact:${record.email.ifEmpty { record.phone }.lowercase()}" }
                // No handle, email or phone: nothing to key on.
                if (key == "contact:") return@forEach
                val values = ContentValues().apply {
                    put("platform", "INSTAGRAM")
                    put("username", handle)
                    put("username_norm", key)
                    put("display_name", record.name)
                    put("profile_url", Platform.INSTAGRAM.profileUrl(handle))
                    // A name is required for DETECTED; the display name is stored as given.
                    put("verification", if (record.needsReview || record.name.isEmpty()) {
                        Verification.NEEDS_REVIEW.name
                    } else {
                        Verification.DETECTED.name
                    })
                    put("last_status", "NEW")
                    // Creator timestamps keep the record's capture time, while the contacts below
                    // get now.
                    put("created_at", record.capturedAt)
                    put("updated_at", record.capturedAt)
                }
                val creatorId = db.insertWithOnConflict(
                    "creators", null, values, SQLiteDatabase.CONFLICT_IGNORE,
                )
                // An existing (platform, username_norm) is skipped whole, so its contacts are not
                // merged in.
                if (creatorId == -1L) return@forEach
                imported++
                if (record.email.isNotEmpty()) {
                    // Emails are stored lower-cased with confidence 0.7, below EXACT_CONFIDENCE,
                    // so evidence_type is OCR_REPAIRED while review_status is OK.
                    db.insertWithOnConflict(
                        "contacts", null,
                        contactValues(creatorId, ContactCandidate(
                            ContactType.EMAIL, record.email.lowercase(), record.email,
                            ContactSource.IMPORTED, 0.7, false,
                        ), now),
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                }
                if (record.phone.isNotEmpty()) {
                    // A null result, meaning the number could not be normalized, also marks the
                    // phone as needing review.
                    val normalized = ContactExtractor.normalizePhone(record.phone)
                    // A number that cannot be normalized keeps only its digits and the '+'
                    db.insertWithOnConflict(
                        "contacts", null,
                        contactValues(creatorId, ContactCandidate(
                            ContactType.PHONE, normalized ?: record.phone.filter { it.isDigit() || it == '+' },
                            record.phone, ContactSource.IMPORTED, 0.6, normalized == null,
                        ), now),
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return imported
    }

    private data class Tail(val id: Long, val creatorId: Long, val value: String, val platform: String, val user: String)
}
