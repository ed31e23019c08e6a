package com.sylarel.betaagent

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.UnsupportedEncodingException
import org.json.JSONException

class LeadDatabase(
    context: Context?,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, name, factory, version) {

    private class ReviewOutcome(
        /** Why it can't be verified, or null when it's fine. */
        val keptReason: String?,
        val corrected: Boolean = false,
        val removed: Int = 0,
        /** Whether fixing cleared anything — only meaningful when [keptReason] is set. */
        val changed: Boolean = true,
    )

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
        // The id list is fixed before the loop; creators flagged later in the sweep are not
        // reviewed in this run.
        val ids = synchronized(this) {
            readableDatabase.rawQuery(
                "SELECT id FROM creators WHERE verification=? AND server_dup=0 ORDER BY id",
                arrayOf("NEEDS_REVIEW"),
            ).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
        }
        // Sorted map, so reasons come out in alphabetical order.
        val kept = sortedMapOf<String, Int>()
        var verified = 0
        var corrected = 0
        var bioRemoved = 0
        var notChanged = 0
        var checked = 0

        // Profile lookups stop for the rest of the sweep once the API refuses or fails.
        var local = lookup
        var apiChecked = 0
        // Slots follow the order of applyApiProfile's result, which must have at most three
        // entries or the index overflows.
        val apiCounts = IntArray(3)   // email, phone, website
        var apiStopped = ""

        for (id in ids) {
            if (isCancelled()) break
            // Snapshot taken per creator: once a lookup clears local, only the later creators skip
            // lookups, and this one is still reviewed below.
            val api = local
            val username = if (api != null) instagramUsername(id) else null
            if (username != null) {
                // username is non-null only when api was set on this pass, so api is present here.
                when (val found = api!!.lookup(username)) {
                    is ApiLookup.Found -> {
                        apiChecked++
                        applyApiPhoto(id, found.photoUrl, now)
                        applyApiLocation(id, found.biography, now)
                        applyApiProfile(id, BioMatcher.contacts(found.biography), now)
                            .forEachIndexed { i, n -> apiCounts[i] += n }
                    }
                    ApiLookup.NotFound -> apiChecked++   // the account is gone
                    ApiLookup.RateLimited -> { local = null; apiStopped = "Instagram limit reached" }
                    ApiLookup.AuthExpired -> { local = null; apiStopped = "Instagram login expired" }
                    is ApiLookup.Failed -> { local = null; apiStopped = found.reason }
                }
            }
            // Runs whether or not a lookup happened or succeeded, so every listed creator is still
            // reviewed.
            val outcome = reviewOne(id, now)
            bioRemoved += outcome.removed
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
        // With 10 ids and cancellation after 4, checked is 4 and cancelled is true;
        // stillNeedsReview is recounted from the table.
        return AutoReviewResult(
            needsReview = ids.size,
            checked = checked,
            verified = verified,
            kept = kept,
            stillNeedsReview = reviewCount(),
            cancelled = checked < ids.size,
            contactsCorrected = corrected,
            ocrCreatorsMerged = ocrMerged,
            bioRemoved = bioRemoved,
            apiChecked = apiChecked,
            apiEmail = apiCounts[0],
            apiPhone = apiCounts[1],
            apiWebsite = apiCounts[2],
            apiStopped = apiStopped,
            contactsNotChanged = notChanged,
        )
    }

    /**
     * Runs the automatic review on a single creator, as it is captured. Returns whether it is left
     * verified.
     */
    fun reviewAfterCapture(id: Long, now: Long = System.currentTimeMillis()): Boolean {
        // The creator we just captured may have been absorbed into another of the same name.
        val target = mergeOcrDuplicateCreators(now, onlyId = id).firstOrNull() ?: id
        // The review applies to the surviving creator, which may differ from id.
        return reviewOne(target, now).keptReason == null
    }

    @Synchronized
    private fun instagramUsername(id: Long): String? =
        readableDatabase.rawQuery(
            "SELECT username FROM creators WHERE id=? AND platform=? AND verification=?",
            arrayOf(id.toString(), "INSTAGRAM", "NEEDS_REVIEW"),
        ).use { c -> if (c.moveToFirst()) c.getString(0).removePrefix("@").takeIf { it.isNotBlank() } else null }

    @Synchronized
    internal fun applyApiPhoto(id: Long, photoUrl: String, now: Long) {
        // Only values starting with "http" (including "https") replace the stored photo.
        if (photoUrl.isEmpty() || !photoUrl.startsWith("http")) return
        writableDatabase.execSQL(
            "UPDATE creators SET photo_url=?, updated_at=? WHERE id=?",
            arrayOf<Any>(photoUrl, now, id),
        )
    }

    /** Stores the city and region found in the biography, if any. */
    @Synchronized
    internal fun applyApiLocation(id: Long, biography: String, now: Long) {
        // With no location found, the stored city and region stay unchanged.
        val loc = LocationExtractor.find(biography) ?: return
        writableDatabase.execSQL(
            "UPDATE creators SET creator_city=?, creator_region=?, updated_at=? WHERE id=?",
            arrayOf<Any>(loc.first, loc.second, now, id),
        )
    }

}
