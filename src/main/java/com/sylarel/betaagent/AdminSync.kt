/*
 * AdminSync sends changed leads and daily usage counters to an admin server, working on one
 * background thread. trigger() merges repeated requests into passes of upload() followed by one
 * notification poll. upload() compares leads with per-lead watermarks kept in a private SQLite
 * helper, asks the server which creators are already taken, and sends the rest in chunks of 50.
 * Watermarks and the usage fingerprint move forward only after the server accepts a request.
 * Server responses also write capture filters and feature switches to shared preferences, and can
 * post toasts explaining why creators were hidden.
 */
package com.sylarel.betaagent

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, reached only through get(); the context it holds is the application
 * context.
 */
class AdminSync private constructor(private val context: Context) {
    /**
     * With one worker thread, upload() and pollNotifications() never overlap, even when trigger()
     * is called from many threads.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val state = StateDb(context)
    /**
     * True while a sync job is queued or running, so at most one job sits in the executor at a
     * time.
     */
    private val syncQueued = AtomicBoolean(false)
    /**
     * Records that another pass was asked for. If trigger() is called while upload() runs, this is
     * set, the compareAndSet on syncQueued fails, and the running loop picks up the request for
     * one more upload().
     */
    private val syncPending = AtomicBoolean(false)

    fun trigger() {
        // The system property overrides the build setting. A blank URL means there is no server,
        // so syncing is skipped entirely.
        if ((System.getProperty("sylarel.server") ?: BuildConfig.SYLAREL_ADMIN_URL).isBlank()) return
        if (!AdminSession.get(context).licenceValid()) return
        syncPending.set(true)
        // Only the caller that flips syncQueued from false to true submits work; the others have
        // already left their request in syncPending.
        if (!syncQueued.compareAndSet(false, true)) return
        executor.execute {
            try {
                // Each compareAndSet consumes one pending request, so bursts of triggers cause
                // extra passes rather than extra jobs. Notifications are polled once, after
                // uploads settle.
                while (syncPending.compareAndSet(true, false)) upload()
                pollNotifications()
            } finally {
                syncQueued.set(false)
                // Covers a trigger that lands after the loop's last check but before syncQueued is
                // cleared: it set pending, could not queue, and would otherwise be lost.
                if (syncPending.get()) trigger()
            }
        }
    }

    fun incrementUsage(field: String, amount: Int = 1) {
        // The day key is the ISO yyyy-MM-dd local date, the same form today() queries with.
        val day = LocalDate.now().toString()
        state.increment(day, field, amount)
    }

    fun usageRows(): JSONArray = state.usage()

    /**
     * Attribute inspection/save deltas to today's usage bucket, using the
     * session counter deltas since the last sync.
     */
    fun recordStats(previous: SessionStats, current: SessionStats) {
        // Deltas that are zero or negative (for example, after a counter reset leaves current
        // below previous) are dropped by increment(). With 10 inspected before and 14 now, 4 is
        // added.
        incrementUsage("inspected", current.profilesInspected - previous.profilesInspected)
        // New saves and updates both count toward the single "saved" bucket.
        val saved = (current.newSaved + current.updated) - (previous.newSaved + previous.updated)
        incrementUsage("saved", saved)
        incrementUsage("duplicates", current.duplicates - previous.duplicates)
    }

    fun recordExport() {
        incrementUsage("exports")
    }

    fun todayInspected(): Int = state.today("inspected")

    /** Pull admin messages on the existing sync cadence. */
    private fun pollNotifications() {
        // A failed request is ignored here; nothing is dispatched and the next sync polls again.
        val result = AdminClient(context).notificationsBlocking()
        result.getOrNull()?.let {
            val store = NotificationStore(context)
            // The Notice is sent only when saveList returns new entries, but RecordsChanged is
            // sent after every successful poll.
            val fresh = store.saveList(it.optJSONArray("notifications"))
            if (fresh.isNotEmpty()) {
                CaptureHub.dispatch(CaptureEvent.Notice(
                    "${fresh.size} new message(s) from SYLAREL admin"
                ))
            }
            CaptureHub.dispatch(CaptureEvent.RecordsChanged)
        }
    }

    private fun upload() {
        // Reset the watermarks whenever the device id changes, so every lead syncs again.
        val currentDeviceId = AdminSession.get(context).deviceId.orEmpty()
        if (state.deviceId() != currentDeviceId) {
            state.clearWatermarks()
            // Storing the new id right after clearing means the reset happens once per id change,
            // not on every pass.
            state.setDeviceId(currentDeviceId)
        }
        val db = Leads.get(context)

        // One-time follower backfill: every lead must sync again.
        // Runs once per install, never again.
        if (!state.flag("followers_resync")) {
            db.bumpFollowerResync()
            // The flag is written after the bump, so if bumpFollowerResync throws, the backfill is
            // tried again on the next sync.
            state.setFlag("followers_resync", "1")
        }

        // Once a day, ask the server which known creators are already taken.
        recheckTakenHandles(db)

        // The map passed in links each local lead id to the updatedAt value last confirmed by the
        // server.
        val rows = db.pendingExportRows(state.watermarks())
        if (rows.isEmpty()) {
            // Usage-only heartbeat.
            val usage = state.usage()
            // The fingerprint is the hash of the whole serialized usage table. Any counter change
            // alters the string, and an unchanged table reproduces the stored value.
            val usageHash = usage.toString().hashCode()
            // Usage is left out when the table is empty or already confirmed, so a quiet device
            // sends an empty heartbeat.
            val includeUsage = usage.length() > 0 && usageHash != state.usageFingerprint()
            val client = AdminClient(context)
            val heartbeat = JSONObject().put("creators", JSONArray())
                .put("usage", if (includeUsage) usage else JSONArray())
            client.syncBlocking(heartbeat).getOrNull()?.let {
                applyCaptureFlags(it)
                // The fingerprint is stored only after the server answers, so a failed heartbeat
                // resends the same usage.
                if (includeUsage) state.markUsageSynced(usageHash)
            }
            return
        }

        // Each chunk is checked and uploaded on its own. A failing chunk stops the rest, but
        // earlier chunks keep their advanced watermarks.
        rows.chunked(50).forEach { chunk ->
            // Server-side dedupe before uploading: ask whether creators are already owned.
            val takenFlags = mutableMapOf<Long, Long>()
            val checkClient = AdminClient(context)
            // Handles take the "PLATFORM|username" form; rows with blank usernames are checked
            // only through their contacts.
            val handles = chunk.filter { it.username.isNotBlank() }.map { "${it.platform.name}|${it.username}" }
            val contacts = chunk.flatMap { row -> row.contacts.map { it.type.name to it.normalized } }
            checkClient.checkBlocking(handles, contacts).getOrNull()?.let { takenList ->
                takenList.forEach {
                    // The match uses the username alone, ignoring case, and takes the first such
                    // row in the chunk.
                    val matchedRow = chunk.firstOrNull { row -> row.username.equals(it.username, ignoreCase = true) }
                    if (matchedRow != null) {
                        val now = System.currentTimeMillis()
                        // The row counts as taken, and the agent is told, only when the database
                        // reports that it changed the row.
                        if (db.markServerDuplicate(matchedRow.platform, matchedRow.username, it.owner, now)) {
                            takenFlags[matchedRow.id] = now
                            noticeTaken(it.owner) // tell the agent why a creator vanished
                        }
                    }
                    // A duplicate can also come from a contact (email/phone).
                    // The username may match no row in the chunk, so the
                    // contact check does not depend on that condition.
                    if (it.contact.isNotEmpty()) {
                        val row = chunk.firstOrNull { r -> r.contacts.any { c -> c.normalized == it.contact } }
                        if (row != null) {
                            val now = System.currentTimeMillis()
                            if (db.markServerDuplicateByContact(row.platform, it.contact, it.owner, now)) {
                                takenFlags[row.id] = now
                                noticeTaken(it.owner)
                            }
                        }
                    }
                }
            }

            val creators = JSONArray()
            // Rows found taken in the pre-check are not uploaded at all.
            chunk.filter { !takenFlags.containsKey(it.id) }.forEach { row ->
                creators.put(
                    JSONObject()
                        .put("local_id", row.id)
                        .put("platform", row.platform.name)
                        .put("username", row.username)
                        .put("display_name", row.displayName)
                        .put("followers", row.followers)
                        .put("followers_count", row.followersCount)
                        .put("status", if (takenFlags.containsKey(row.id)) "DUPLICATE" else row.lastStatus.name)
                        .put("verification", row.verification.name)
                        .put("contacts", contacts(row.contacts))
                        .put("creator_city", row.creatorCity)
                        .put("creator_region", row.creatorRegion)
                        .put("bio_excerpt", row.bioExcerpt)
                        .put("photo_url", row.photoUrl)
                        .put("captured_at", row.createdAt)
                        .put("updated_at", row.updatedAt)
                )
            }
            // The full usage table goes with every chunk, and its fingerprint is saved on success.
            val usage = state.usage()
            val body = JSONObject().put("creators", creators).put("usage", usage)
            val result = AdminClient(context).syncBlocking(body)
            result.onSuccess { response ->
                applyCaptureFlags(response)
                // Server confirms which creators were already taken → drop them locally.
                response.optJSONArray("taken")?.let { taken ->
                    for (index in 0 until taken.length()) {
                        // Entries that are not objects, or whose platform name Platform.fromName
                        // rejects, are skipped rather than failing the batch.
                        val item = taken.optJSONObject(index) ?: continue
                        val platform = runCatching { Platform.fromName(item.optString("platform")) }.getOrNull() ?: continue
                        db.markServerDuplicate(platform, item.optString("username"), item.optString("owner"), System.currentTimeMillis())
                        val reportedContact = item.optString("contact", "")
                        if (reportedContact.isNotEmpty()) {
                            db.markServerDuplicateByContact(platform, reportedContact, item.optString("owner"), System.currentTimeMillis())
                        }
                    }
                    // One generic toast covers the whole taken list, without naming an owner.
                    if (taken.length() > 0) noticeTaken("")
                }
                chunk.forEach {
                    // Rows not found taken get 0, so their watermark is their own updatedAt. For a
                    // row with updatedAt 1000 marked taken at 5000, the watermark becomes 5000.
                    val markedAt = takenFlags[it.id] ?: 0L
                    // Every row in the chunk is marked, including taken rows that were not sent.
                    state.mark(it.id, maxOf(it.updatedAt, markedAt))
                }
                // Usage aggregates are delivered with the creators request.
                state.markUsageSynced(usage.toString().hashCode())
            }
            // A failure stops the remaining chunks for this pass.
            if (result.exceptionOrNull() != null) return // retry from the old watermarks on the next sync
        }
    }

    /**
     * At most once per day, re-ask the server whether locally-known creators are
     * now owned by another agent.
     */
    private fun recheckTakenHandles(db: LeadDatabase) {
        // This yyyy-MM-dd string matches LocalDate.toString, and storing it as the flag value lets
        // a same-day call return immediately.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (state.flagValue("taken_sweep") == today) return
        val client = AdminClient(context)
        var changed = false
        // Every known creator handle is checked, 50 per request, in the same "PLATFORM|username"
        // form used by upload().
        for (chunk in db.creatorHandles().map { "${it.first.name}|${it.second}" }.chunked(50)) {
            client.checkBlocking(chunk).getOrNull()?.forEach { hit ->
                // Recover the platform from the chunk entry that produced this hit.
                val entry = chunk.firstOrNull { it.endsWith("|${hit.username}", ignoreCase = true) }
                val platform = entry?.substringBefore("|")
                    ?.let { runCatching { Platform.fromName(it) }.getOrNull() }
                if (platform != null &&
                    db.markServerDuplicate(platform, hit.username, hit.owner, System.currentTimeMillis())
                ) changed = true
                // A hit may also carry a matching contact.
                if (hit.contact.isNotEmpty() && platform != null &&
                    db.markServerDuplicateByContact(platform, hit.contact, hit.owner, System.currentTimeMillis())
                ) changed = true
            }
        }
        // The day is recorded even if some checks failed, so failed chunks are not retried until
        // the next day.
        state.setFlag("taken_sweep", today)
        if (changed) noticeTaken("")
    }

    /**
     * noticeTaken runs on the executor thread, so toasts are posted to the main looper, where
     * Toast must be shown.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Say WHY a creator disappeared — otherwise the agent thinks the app lost
     * work. When the team owner is known, name them.
     */
    private fun noticeTaken(owner: String) {
        // An empty owner selects the generic team message; otherwise the owner is named.
        val text = if (owner.isEmpty()) {
            "Some creators were already captured by your team — hidden from your list."
        } else {
            "Already captured by $owner — hidden from your list."
        }
        mainHandler.post {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    /** Apply team-level capture filters from an admin response (safe defaults kept). */
    private fun applyCaptureFlags(response: JSONObject) {
        // Missing keys fall back to female allowed, male not allowed, and both features off.
        // A response without a capture object leaves the filters as they are and still applies
        // the features below.
        response.optJSONObject("capture")?.let { capture ->
            context.getSharedPreferences("sylarel_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("capture_allow_female", capture.optBoolean("allow_female", true))
                .putBoolean("capture_allow_male", capture.optBoolean("allow_male", false))
                .apply()
        }
        // Admin-controlled capabilities the agent cannot change themselves.
        val features = response.optJSONObject("features") ?: return
        // Features are written to the same preferences file as the capture filters, with both
        // defaulting to off.
        context.getSharedPreferences("sylarel_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("allow_clear_data", features.optBoolean("clear_data", false))
            .putBoolean("devin_inbox", features.optBoolean("devin_inbox", false))
            .apply()
    }

    /**
     * Contacts are serialized in list order, one object per contact, sending the normalized value.
     */
    private fun contacts(rows: List<ContactRow>): JSONArray {
        val array = JSONArray()
        rows.forEach {
            array.put(
                JSONObject()
                    .put("type", it.type.name)
                    .put("value", it.normalized)
                    .put("verification", it.reviewStatus)
                    .put("source", it.source.name)
                    .put("confidence", it.confidence)
                    .put("review_status", it.reviewStatus)
            )
        }
        return array
    }

    /**
     * Version 2 added the meta table; onUpgrade creates it for databases from version 1.
     */
    private class StateDb(context: Context) : SQLiteOpenHelper(context.applicationContext, "sylarel_sync.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            // One watermark row per local lead id.
            db.execSQL("CREATE TABLE sync_state(local_id INTEGER PRIMARY KEY, synced_updated_at INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE usage_daily(day TEXT PRIMARY KEY, inspected INTEGER NOT NULL DEFAULT 0, saved INTEGER NOT NULL DEFAULT 0, duplicates INTEGER NOT NULL DEFAULT 0, exports INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // CREATE TABLE IF NOT EXISTS makes this upgrade step harmless to repeat.
            if (oldVersion < 2) db.execSQL("CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }
        fun deviceId(): String = metaGet("device") ?: ""
        @Synchronized
        fun setDeviceId(value: String) = metaSet("device", value)
        /**
         * A flag counts as set whenever any value is stored under its key.
         */
        fun flag(name: String): Boolean = metaGet("flag_$name") != null
        fun flagValue(name: String): String? = metaGet("flag_$name")
        @Synchronized
        fun setFlag(name: String, value: String) = metaSet("flag_$name", value)
        /**
         * A missing or unparsable fingerprint reads as 0.
         */
        fun usageFingerprint(): Int = metaGet("usage_fp")?.toIntOrNull() ?: 0
        @Synchronized
        fun markUsageSynced(fingerprint: Int) = metaSet("usage_fp", fingerprint.toString())
        @Synchronized
        fun clearWatermarks() = writableDatabase.execSQL("DELETE FROM sync_state")
        fun today(field: String): Int {
            // The field name goes straight into the SQL, so only the four column names are
            // accepted; anything else throws IllegalArgumentException.
            require(field in setOf("inspected", "saved", "duplicates", "exports"))
            // A day with no row yet reads as 0.
            return readableDatabase.rawQuery("SELECT $field FROM usage_daily WHERE day=?", arrayOf(LocalDate.now().toString())).use {
                if (it.moveToFirst()) it.getInt(0) else 0
            }
        }

        private fun metaGet(key: String): String? = readableDatabase.rawQuery(
            "SELECT value FROM meta WHERE key=?", arrayOf(key)
        ).use { if (it.moveToFirst()) it.getString(0) else null }

        private fun metaSet(key: String, value: String) {
            // INSERT OR REPLACE overwrites any earlier value stored under the key.
            writableDatabase.execSQL("INSERT OR REPLACE INTO meta(key,value) VALUES(?,?)", arrayOf(key, value))
        }
        fun watermarks(): Map<Long, Long> = mutableMapOf<Long, Long>().also { map ->
            readableDatabase.rawQuery("SELECT local_id,synced_updated_at FROM sync_state", null).use {
                // Yields a map from local id to the synced updatedAt value.
                while (it.moveToNext()) map[it.getLong(0)] = it.getLong(1)
            }
        }
        fun usage(): JSONArray {
            val result = JSONArray()
            readableDatabase.rawQuery("SELECT day,inspected,saved,duplicates,exports FROM usage_daily", null).use {
                // One object per stored day. No day is removed here, so every day's counters are
                // sent.
                while (it.moveToNext()) result.put(JSONObject().put("day", it.getString(0)).put("inspected", it.getInt(1)).put("saved", it.getInt(2)).put("duplicates", it.getInt(3)).put("exports", it.getInt(4)))
            }
            return result
        }
        @Synchronized
        fun increment(day: String, field: String, amount: Int = 1) {
            // Non-positive amounts return before the field check, so a bad field name with amount
            // 0 does not throw.
            if (amount <= 0) return
            // Same whitelist as today(), since the field is interpolated into the upsert.
            require(field in setOf("inspected", "saved", "duplicates", "exports"))
            // Upsert: a day row holding saved=3 and given 2 becomes 5. A new day gets a row with 2
            // in that column and the other columns at their default of 0.
            writableDatabase.execSQL(
                """
                INSERT INTO usage_daily(day,$field) VALUES(?,?)
                ON CONFLICT(day) DO UPDATE SET $field=$field+excluded.$field
                """.trimIndent(),
                arrayOf(day, amount)
            )
        }
        /**
         * Replaces any earlier watermark for the same lead.
         */
        @Synchronized
        fun mark(localId: Long, updatedAt: Long) = writableDatabase.execSQL(
            "INSERT OR REPLACE INTO sync_state(local_id,synced_updated_at) VALUES(?,?)",
            arrayOf(localId, updatedAt)
        )
    }

    companion object {
        @Volatile private var instance: AdminSync? = null
        fun get(context: Context): AdminSync = instance ?: synchronized(this) {
            instance ?: AdminSync(context.applicationContext).also { instance = it }
        }
    }
}
