package com.sylarel.betaagent

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * On-device notification queue kept in shared preferences, together with the
 * set of notification ids already seen.
 */
class NotificationStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stores up to [MAX] polled notifications and returns the ids that were not
     * seen before; those ids are then recorded as seen.
     */
    fun saveList(list: JSONArray?): List<Long> {
        list ?: return emptyList()
        // The set returned by getStringSet must not be modified, so new ids go into a copy.
        val priorSeen = prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet()
        val seen = HashSet(priorSeen)
        val trimmed = JSONArray()
        val freshIds = mutableListOf<Long>()
        for (i in 0 until list.length()) {
            // Only the first MAX entries are kept. Ids past that point are neither stored nor
            // recorded as seen.
            if (i >= MAX) break
            val obj = list.optJSONObject(i) ?: continue
            trimmed.put(obj)
            // Rows with no id, or a negative one, are still stored but are never reported or
            // recorded as seen.
            val id = obj.optLong("id", -1)
            if (id >= 0 && !seen.contains(id.toString())) {
                freshIds.add(id)
                seen.add(id.toString())
            }
        }
        // Each save replaces the stored list outright, so a status set by mark survives only if
        // the new list carries it.
        prefs.edit()
            .putString(KEY_LIST, trimmed.toString())
            .putStringSet(KEY_SEEN, seen)
            .apply()
        return freshIds
    }

    /**
     * Corrupt stored JSON reads as an empty list instead of throwing.
     */
    fun list(): JSONArray = runCatching {
        JSONArray(prefs.getString(KEY_LIST, "[]"))
    }.getOrDefault(JSONArray())

    /** Number of rows whose status is neither read nor acked. */
    fun unreadCount(): Int = unread(list())

    /** Sets the status of the rows with the given ids. */
    @Throws(JSONException::class)
    fun mark(ids: Collection<Long>, status: String) {
        val arr = list()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // optLong falls back to 0, so a row without an id matches id 0.
            if (ids.contains(obj.optLong("id"))) obj.put("status", status)
        }
        prefs.edit().putString(KEY_LIST, arr.toString()).apply()
    }

    companion object {
        private const val PREFS = "sylarel_inbox"
        private const val KEY_LIST = "list"
        private const val KEY_SEEN = "seen"
        private const val MAX = 200

        /** Missing or blank status counts as unread. */
        fun unread(list: JSONArray): Int {
            var n = 0
            for (i in 0 until list.length()) {
                val obj = list.optJSONObject(i) ?: continue
                val status = obj.optString("status")
                if (status != "read" && status != "acked") n++
            }
            return n
        }
    }
}
