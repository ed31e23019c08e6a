/*
 * Persists creator records as one JSON array string in private SharedPreferences, and folds new
 * captures into existing records by identity. Each synchronized mutator reads the whole list
 * through all, changes it in memory and writes it back through save, holding the object's lock so
 * read-modify-write steps don't interleave. sanitize cleans every record before it is stored.
 * findMatch and indexOf look for a match by handle first, then email, then phone.
 */
package com.sylarel.betaagent

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

/**
 * Local record store that keeps a JSON array in SharedPreferences.
 */
object RecordStore {
    private const val PREFS = "sylarel_local_records"
    private const val KEY = "records"
    /**
     * A handle must be '@' followed by 2 to 30 letters, digits, dots or underscores; sanitize also
     * requires at least one letter.
     */
    private val HANDLE = Regex("^@[A-Za-z0-9._]{2,30}$")

    @Synchronized
    fun all(context: Context): MutableList<CreatorRecord> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "[]") ?: "[]"
        return decode(raw)
    }

    @Synchronized
    fun upsert(context: Context, incoming: CreatorRecord): SaveResult {
        val records = all(context)
        // merge changes records in place, and only NEW and UPDATED alter the list, so UNCHANGED
        // and INVALID skip the write.
        val result = merge(records, incoming)
        if (result == SaveResult.NEW || result == SaveResult.UPDATED) {
            if (!save(context, records)) return SaveResult.FAILED
        }
        return result
    }

    /** Replaces the record matching [original], not whichever record happens to match [corrected]. */
    @Synchronized
    fun replace(context: Context, original: CreatorRecord, corrected: CreatorRecord): Boolean =
        replaceAt(context, indexOf(all(context), original), corrected)

    @Synchronized
    fun delete(context: Context, original: CreatorRecord): Boolean =
        deleteAt(context, indexOf(all(context), original))

    fun indexOf(records: List<CreatorRecord>, original: CreatorRecord): Int =
        when {
            // When original has a handle, only the handle is compared, case-insensitively and
            // without '@'; its email and phone are ignored even if no handle matches.
            original.handle.isNotBlank() ->
                records.indexOfFirst { normalizedHandle(it.handle) == normalizedHandle(original.handle) }
            original.email.isNotBlank() ->
                records.indexOfFirst { it.email.equals(original.email, true) }
            else -> records.indexOfFirst { original.phone.isNotBlank() && it.phone == original.phone }
        }

    @Synchronized
    fun replaceAt(context: Context, index: Int, corrected: CreatorRecord): Boolean {
        val records = all(context)
        if (index !in records.indices) return false
        val clean = sanitize(corrected) ?: return false
        // A manual correction always clears the review flag.
        records[index] = clean.copy(needsReview = false)
        return save(context, records)
    }

    @Synchronized
    fun deleteAt(context: Context, index: Int): Boolean {
        val records = all(context)
        if (index !in records.indices) return false
        records.removeAt(index)
        return save(context, records)
    }

    @Synchronized
    fun save(context: Context, records: List<CreatorRecord>): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, encode(records))
            .commit()

    fun merge(records: MutableList<CreatorRecord>, incoming: CreatorRecord): SaveResult {
        val clean = sanitize(incoming) ?: return SaveResult.INVALID
        val index = findMatch(records, clean)
        if (index < 0) {
            // New records are inserted at the front, so insertion order is newest first.
            records.add(0, clean)
            return SaveResult.NEW
        }

        val old = records[index]
        // An incoming name counts only if it is non-empty and the incoming record is not itself
        // flagged for review.
        val useIncomingName = clean.name.isNotEmpty() && !clean.needsReview
        val merged = old.copy(
            handle = old.handle.ifBlank { clean.handle },
            name = when {
                old.needsReview && useIncomingName -> clean.name
                old.name.isBlank() -> clean.name
                else -> old.name
            },
            email = old.email.ifBlank { clean.email },
            phone = old.phone.ifBlank { clean.phone },
            needsReview = old.needsReview && !useIncomingName
        )
        // Provenance fields are left out of this comparison, so a capture that adds nothing keeps
        // the old source. For example, if a record has an email and no phone, and the incoming
        // record has the same email plus a phone, the phone is filled in, the incoming source is
        // taken and the result is UPDATED.
        if (merged == old) return SaveResult.UNCHANGED
        records[index] = merged.copy(
            source = clean.source,
            rawText = clean.rawText,
            capturedAt = clean.capturedAt
        )
        return SaveResult.UPDATED
    }

    /** Normalizes fields, blanks invalid ones and returns null when nothing usable remains. */
    fun sanitize(r: CreatorRecord): CreatorRecord? {
        // For example, " creator_1 " becomes "@creator_1", while "@12345" passes the regex but has
        // no letter, so it is blanked.
        val handle = r.handle.trim().let { if (it.isNotEmpty() && !it.startsWith("@")) "@$it" else it }
        val cleanHandle = if (HANDLE.matches(handle) && handle.drop(1).any { it.isLetter() }) {
            handle
        } else {
            ""
        }
        val cleanEmail = r.email
            .trim()
            .lowercase(Locale.ROOT)
            .takeIf { RecordExtractor.isValidEmail(it) }
            .orEmpty()
        val cleanPhone = r.phone
            .trim()
            .takeIf { RecordExtractor.isPlausiblePhone(it) }
            .orEmpty()
        // A record with no usable handle, email or phone becomes null, which merge reports as
        // INVALID.
        if (cleanHandle.isEmpty() && cleanEmail.isEmpty() && cleanPhone.isEmpty()) return null
        return r.copy(
            handle = cleanHandle,
            name = r.name.trim(),
            email = cleanEmail,
            phone = cleanPhone
        )
    }

    fun normalizedHandle(handle: String): String = handle.trim().removePrefix("@").lowercase(Locale.ROOT)

    fun phonesMatch(a: String, b: String): Boolean {
        // For example, "+44 (0)20 7946 0000" gives 442079460000 and "020 7946 0000" gives
        // 02079460000. Only one starts with '+', so the last ten digits, 2079460000, are compared,
        // and they match.
        val da = a.replace("(0)", "").filter { it.isDigit() }
        val db = b.replace("(0)", "").filter { it.isDigit() }
        return when {
            da.isEmpty() || db.isEmpty() -> false
            // When both numbers are in '+' form, the full digit strings must be equal.
            a.trim().startsWith("+") && b.trim().startsWith("+") -> da == db
            else -> da.takeLast(10) == db.takeLast(10)
        }
    }

    private fun findMatch(records: List<CreatorRecord>, r: CreatorRecord): Int {
        val handle = normalizedHandle(r.handle)
        if (handle.isNotEmpty()) {
            val idx = records.indexOfFirst { normalizedHandle(it.handle) == handle }
            // A handle match wins regardless of email or phone.
            if (idx >= 0) return idx
        }

        // Email and phone are only treated as the same person when no different
        // handle is present. That prevents one shared phone from linking several
        // creators who have separate confirmed account handles.
        val email = r.email.lowercase(Locale.ROOT)
        if (email.isNotEmpty()) {
            val idx = records.indexOfFirst {
                it.email.lowercase(Locale.ROOT) == email &&
                    (handle.isEmpty() || it.handle.isBlank())
            }
            if (idx >= 0) return idx
        }
        if (r.phone.isNotEmpty()) {
            val idx = records.indexOfFirst {
                phonesMatch(it.phone, r.phone) && (handle.isEmpty() || it.handle.isBlank())
            }
            if (idx >= 0) return idx
        }
        return -1
    }

    fun encode(records: List<CreatorRecord>): String =
        JSONArray().apply { records.forEach { put(it.toJson()) } }.toString()

    fun decode(raw: String): MutableList<CreatorRecord> =
        try {
            val array = JSONArray(raw)
            MutableList(array.length()) { index ->
                CreatorRecord.fromJson(array.getJSONObject(index))
            }
        } catch (_: JSONException) {
            // An element that isn't an object makes getJSONObject throw, so the whole stored list
            // reads as empty, and the next save overwrites it.
            mutableListOf()
        }
}
