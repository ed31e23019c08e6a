package com.sylarel.betaagent

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * AdminClient calls the Worker's /v1 endpoints and returns the parsed JSON.
 */
class AdminClient(private val context: Context) {

    // Static (app-scoped) executor so every AdminClient instance reuses ONE worker pool instead of
    // each spawning its own executor+threads.
    private val executor get() = sharedExecutor
    /**
     * These executors and the signup guard belong to the class, not the instance. They outlive any
     * one AdminClient, and their daemon threads do not keep the process alive.
     */
    private companion object {
        // Daemon threads, shared across every AdminClient instance (one app-scoped pool).
        val sharedExecutor: java.util.concurrent.ExecutorService =
            java.util.concurrent.Executors.newCachedThreadPool { r ->
                Thread(r, "sylarel-admin").apply { isDaemon = true }
            }

        // Single-flight guard for signup: only one signup per phone+email runs at a time; re-submits
        // are ignored until it settles.
        val inFlightSignups = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

        // Serial worker for auth calls (login/signup/directLogin/changePassword) on its own thread,
        // separate from the shared pool.
        val sharedAuthExecutor: java.util.concurrent.ExecutorService =
            java.util.concurrent.Executors.newSingleThreadExecutor { r ->
                Thread(r, "sylarel-auth").apply { isDaemon = true }
            }
    }
    /**
     * This is a single thread, so login, directLogin, signup and changePassword run one at a time
     * in submission order. A slow call holds up every later one, and their callbacks also run on
     * this thread rather than the main thread.
     */
    private val authExecutor get() = sharedAuthExecutor
    private val base: String
        get() = (System.getProperty("sylarel.server") ?: "https://api.example").trimEnd('/')

    /** Sign in / attach an install. identifier = email or phone. */
    fun login(identifier: String, password: String, callback: (Result<JSONObject>) -> Unit) {
        authExecutor.execute {
            try {
                // ANDROID_ID may be null. org.json's put with a null value removes the key, so
                // install_id is then left out. A null versionName drops app_version the same way.
                val installId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                callback(Result.success(request("POST", "/v1/login", JSONObject()
                    .put("identifier", identifier)
                    .put("password", password)
                    .put("install_id", installId)
                    .put("install_epoch", AdminSession.get(context).installEpoch())
                    .put("model", Build.MODEL)
                    .put("android_version", "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
                    .put("app_version", version))))
            } catch (e: Exception) {
                // The callback runs inside the try. If it throws while handling a success, the
                // catch calls it a second time with that exception. Every try/callback method
                // below behaves the same way.
                callback(Result.failure(e))
            }
        }
    }

    /** Direct-login with a code (/v1/direct-login), attaching this install. */
    fun directLogin(code: String, callback: (Result<JSONObject>) -> Unit) {
        authExecutor.execute {
            try {
                val installId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                callback(Result.success(request("POST", "/v1/direct-login", JSONObject()
                    .put("code", code)
                    .put("install_id", installId)
                    .put("install_epoch", AdminSession.get(context).installEpoch())
                    .put("model", Build.MODEL)
                    .put("android_version", "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
                    .put("app_version", version))))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Register + attach this install. */
    fun signup(name: String, phone: String, email: String, password: String, referral: String = "", callback: (Result<JSONObject>) -> Unit) {
        // The key is the raw phone and email joined by '|'. A request for the same pair is dropped
        // only while an earlier one has not yet finished.
        val key = "$phone|$email"
        // Drop a duplicate tap while this exact signup is already in flight.
        if (!inFlightSignups.add(key)) return
        authExecutor.execute {
            try {
                try {
                    val body = JSONObject()
                        .put("name", name).put("phone", phone).put("email", email).put("password", password)
                    // The referral is sent trimmed, and only when it has non-blank text. For
                    // example, "  AB12 " is sent as "AB12", and "   " sends no referral_code
                    // field.
                    if (referral.isNotBlank()) body.put("referral_code", referral.trim())
                    callback(Result.success(request("POST", "/v1/signup", body)))
                } catch (e: Exception) {
                    callback(Result.failure(e))
                }
            } finally {
                // The key is released only after the callback has returned. A signup for the same
                // phone and email started from inside that callback is therefore dropped.
                inFlightSignups.remove(key)
            }
        }
    }

    /**
     * Change the logged-in account's password. Runs on the serial AUTH executor rather than the
     * shared network pool.
     */
    fun changePassword(oldPassword: String, newPassword: String, callback: (Result<JSONObject>) -> Unit) {
        authExecutor.execute {
            try {
                callback(Result.success(request("POST", "/v1/password", JSONObject()
                    .put("old_password", oldPassword).put("new_password", newPassword), sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Fetch the logged-in user's profile. */
    fun profile(callback: (Result<JSONObject>) -> Unit) {
        // Calls on the shared cached pool run concurrently, with no ordering between them.
        // Callbacks arrive on a pool thread, so UI work must be posted back to the main thread.
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/profile", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Recover the licence for the already-authenticated session (no password). */
    fun renew(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("POST", "/v1/licence", JSONObject(), sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /**
     * POST /v1/sync — bearer-authed device-state report; the caller builds the JSON payload.
     */
    fun sync(payload: JSONObject, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("POST", "/v1/sync", payload, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /**
     * BLOCKING variant of [sync] — performs the POST on the calling thread (no executor hop).
     */
    fun syncBlocking(payload: JSONObject): Result<JSONObject> = try {
        // This runs on the caller's thread. Exceptions become a failure Result instead of being
        // thrown.
        Result.success(request("POST", "/v1/sync", payload, sessionToken()))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Submit a typed bug report with its attachments.
     */
    fun devinReport(text: String, attachments: JSONArray, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                val payload = JSONObject().put("text", text).put("attachments", attachments)
                callback(Result.success(request("POST", "/v1/devin/report", payload, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Fetch the report replies from the Worker. */
    fun devinMessages(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/devin/messages", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /**
     * Upload report media. POSTs [data] RAW to the Worker (name passed as a query parameter) and
     * returns the parsed JSON response.
     */
    fun devinUpload(name: String, mime: String, data: ByteArray, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                val safeName = java.net.URLEncoder.encode(name, "UTF-8")
                // URLEncoder uses form encoding, so "my photo.jpg" becomes "my+photo.jpg" and '&'
                // or '?' in the name cannot break the query.
                val conn = (URL("$base/v1/devin/upload?name=$safeName").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    // The read timeout is 120 s here, against 15 s in request(), because the whole
                    // media body must be sent and answered.
                    readTimeout = 120_000
                    // An empty mime falls back to a generic binary type. A non-empty value is sent
                    // as given.
                    setRequestProperty("content-type", mime.ifEmpty { "application/octet-stream" })
                    setRequestProperty("authorization", "Bearer ${sessionToken()}")
                    doOutput = true
                }
                conn.outputStream.use { it.write(data) }
                val status = conn.responseCode
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val resp = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (status in 200..299) {
                    callback(Result.success(JSONObject(resp)))
                } else {
                    // The error body is read but discarded. The failure always carries
                    // "upload_failed", never the server's own status string.
                    callback(Result.failure(AdminHttpException(status, "upload_failed")))
                }
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Best-effort sign-out: revokes this device's session server-side.
     *  Always calls [callback], even if the request fails. */
    fun logout(callback: () -> Unit) {
        executor.execute {
            try {
                request("POST", "/v1/logout", JSONObject(), sessionToken())
            } catch (_: Exception) {
            }
            // The callback sits outside the try, so it runs once after both success and failure.
            // An exception it throws is not caught here.
            callback()
        }
    }

    /** Persist the profile name/phone/email. */
    fun updateProfile(name: String, phone: String, email: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                val body = JSONObject().put("name", name).put("phone", phone).put("email", email)
                callback(Result.success(request("POST", "/v1/profile", body, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Fetch the prize catalogue. result = the `prizes` JSONArray (empty if absent). */
    fun prizes(callback: (Result<JSONArray>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(
                    request("POST", "/v1/prizes", JSONObject(), sessionToken()).optJSONArray("prizes") ?: JSONArray()
                ))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Team feed (GET /v1/team). result = the Worker JSON. */
    fun team(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/team", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    // ---- Group admin dashboard ----------------------------------------------------------------

    /** Review queue (GET /v1/team/review). */
    fun teamReview(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/team/review", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Correct a teammate's row (POST /v1/team/correct). */
    fun teamCorrect(deviceId: String, localId: Long, fields: JSONObject, reason: String,
                    callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("POST", "/v1/team/correct",
                    JSONObject().put("device_id", deviceId).put("local_id", localId)
                        .put("fields", fields).put("reason", reason), sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Add a member to the team by their login id (POST /v1/team/members). */
    fun teamMemberAdd(loginId: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(
                    request("POST", "/v1/team/members", JSONObject().put("login_id", loginId), sessionToken())
                ))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Group dashboard (GET /v1/group/dashboard). result = Worker JSON. */
    fun groupDashboard(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/group/dashboard", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Request a wallet withdrawal of [amount] to the UPI id [upi], with an optional [note]. */
    fun walletWithdraw(amount: Int, upi: String, note: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("POST", "/v1/wallet/withdraw", JSONObject().put("amount", amount)
                    .put("upi", upi).put("note", note), sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Wallet withdrawals list. result = Worker JSON. */
    fun walletWithdrawals(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/wallet/withdrawals", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Authenticated owner's earnings snapshot. result = Worker JSON. */
    fun walletEarnings(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/wallet/earnings", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Upload the profile photo to the Worker (RAW image bytes, authorised; content type defaults
     *  to image/jpeg). result = { ok: true } on success. */
    fun uploadProfilePhoto(data: ByteArray, mime: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                val conn = (URL("$base/v1/profile/photo").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 60_000
                    setRequestProperty("content-type", mime.ifEmpty { "image/jpeg" })
                    setRequestProperty("authorization", "Bearer ${sessionToken()}"); doOutput = true
                }
                conn.outputStream.use { it.write(data) }
                val code = conn.responseCode
                if (code in 200..299) {
                    // The response body is drained and ignored. Success always yields {ok: true},
                    // so no server fields reach the caller.
                    conn.inputStream.bufferedReader().use { it.readText() }
                    callback(Result.success(JSONObject().put("ok", true)))
                } else {
                    // errorStream can be null on an error status, and the safe calls skip reading
                    // it in that case.
                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                    callback(Result.failure(AdminHttpException(code, "upload_failed")))
                }
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /**
     * Fetch a profile photo by account ID from the server.
     * result = Bitmap or null on failure.
     */
    fun fetchPhoto(accountId: Int): android.graphics.Bitmap? {
        // This blocks on the network and must run off the main thread, where Android throws
        // NetworkOnMainThreadException. Every failure comes back as null, not an exception.
        return try {
            val conn = (URL("$base/v1/photo/$accountId").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 30_000
                setRequestProperty("authorization", "Bearer ${sessionToken()}")
            }
            val code = conn.responseCode
            // Non-2xx returns null without decoding. decodeStream also returns null when the bytes
            // are not a decodable image. Either way the stream and the connection are released.
            try {
                if (code !in 200..299) null
                else conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
            } finally { conn.disconnect() }
        } catch (_: Exception) { null }
    }

    /**
     * Load a profile photo from local cache, refreshing from server if >30min stale.
     * Returns cached bitmap immediately, fetches fresh in background.
     */
    fun photoCached(accountId: Int): android.graphics.Bitmap? {
        val file = java.io.File(context.filesDir, "photo_cache_$accountId.jpg")
        
        // If cached, use it
        if (file.exists()) {
            val bitmap = android.graphics.BitmapFactory.decodeFile(file.absolutePath)
            val age = System.currentTimeMillis() - file.lastModified()
            // 30 * 60 * 1000 = 1,800,000 ms. Age comes from the file's modification time, so each
            // successful rewrite below resets it.
            if (age > 30 * 60 * 1000) {
                // Stale >30min — refresh in background
                Thread {
                    val fresh = fetchPhoto(accountId)
                    if (fresh != null) {
                        // The image is re-encoded as JPEG at quality 85 rather than storing the
                        // server's bytes. A failed fetch leaves the old file and its timestamp
                        // unchanged.
                        try { java.io.FileOutputStream(file).use { fresh.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) } } catch (_: Exception) {}
                    }
                }.start()
            }
            return bitmap
        }
        
        // Not cached — fetch and cache
        val bitmap = fetchPhoto(accountId)
        if (bitmap != null) {
            try { java.io.FileOutputStream(file).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) } } catch (_: Exception) {}
        }
        return bitmap
    }

    /** Fetch the logged-in account's OWN server-stored photo (GET /v1/profile/photo, bearer auth).
     *  Returns a Bitmap or null. */
    fun fetchOwnPhoto(): android.graphics.Bitmap? {
        return try {
            val conn = (URL("$base/v1/profile/photo").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 30_000
                setRequestProperty("authorization", "Bearer ${sessionToken()}")
            }
            val code = conn.responseCode
            try {
                if (code !in 200..299) null
                else conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
            } finally { conn.disconnect() }
        } catch (_: Exception) { null }
    }

    /** Restore this account's profile photo from the server into the local avatar file.
     *  Best-effort; false on failure / no photo. */
    fun restoreProfilePhoto(loginId: String): Boolean {
        // No photo, an error status, or an undecodable body all return false before any file is
        // touched.
        val bmp = fetchOwnPhoto() ?: return false
        return try {
            // A blank loginId maps to "profile_photo_me.img". The ".img" file holds a JPEG written
            // at quality 90.
            val f = java.io.File(context.filesDir, "profile_photo_${if (loginId.isBlank()) "me" else loginId}.img")
            java.io.FileOutputStream(f).use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
            true
        } catch (_: Exception) { false }
    }

    /** Request a group withdrawal of [amount] with an optional [note]. */
    fun groupWithdraw(amount: Int, note: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("POST", "/v1/group/withdraw", JSONObject().put("amount", amount)
                    .put("note", note), sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    fun groupWithdrawals(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/group/withdrawals", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Invite an existing member by login id into the caller's group. */
    fun groupInvite(loginId: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(
                    request("POST", "/v1/group/invite", JSONObject().put("login_id", loginId), sessionToken())
                ))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Fetch the caller's group invites. */
    fun groupInvites(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/group/invites", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Accept (`accept = true`) or decline (`accept = false`) an invite by id. */
    fun groupInviteDecide(inviteId: Long, accept: Boolean, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                // The decision is a path segment, so both outcomes post an empty body to
                // ".../invites/{id}/accept" or ".../decline".
                val action = if (accept) "accept" else "decline"
                callback(Result.success(
                    request("POST", "/v1/group/invites/$inviteId/$action", JSONObject(), sessionToken())
                ))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Current agent-map city options. */
    fun mapCities(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/agent/map-cities", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Resolve a location-scan QR token into the scan descriptor. */
    fun resolveScan(token: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(
                    request(
                        "POST",
                        "/v1/agent/location-scans/resolve",
                        JSONObject().put("token", token),
                        sessionToken(),
                    )
                ))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Upload a completed location-scan batch as one observation. */
    fun submitScanObservation(scanId: String, payload: JSONObject, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(
                    request(
                        "POST",
                        "/v1/agent/location-scans/$scanId/observations",
                        payload,
                        sessionToken(),
                    )
                ))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Authenticated referral summary. result = Worker referral JSON. */
    fun referralSummary(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/referral", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Authenticated leaderboard. result = Worker JSON. */
    fun leaderboard(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/leaderboard", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Authenticated offers feed. result = Worker JSON. */
    fun offers(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/offers", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /**
     * BLOCKING username/contact availability check (worker `POST /v1/check`). [usernames]
     * are "platform|username" keys; [contacts] are (type, value) pairs.
     * Returns the taken matches the server reports. Never call on a UI thread.
     */
    data class TakenHit(
        val username: String,
        val owner: String,
        val contact: String = "",
        val capturedAt: Long = 0L,
    )

    /**
     * On a username key with no '|', the username is sent as "".
     */
    fun checkBlocking(
        usernames: List<String>,
        contacts: List<Pair<String, String>> = emptyList(),
    ): Result<List<TakenHit>> = runCatching {
        /**
         * With no token, or nothing to check, this returns an empty list without any request. An
         * empty list therefore does not prove the server found nothing taken.
         */
        if (base.isEmpty() || sessionToken() == null || (usernames.isEmpty() && contacts.isEmpty())) {
            return@runCatching emptyList()
        }
        val handles = JSONArray()
        usernames.forEach { key ->
            val parts = key.split("|", limit = 2)
            // The platform is sent exactly as written before the '|'. No trimming or case folding
            // is applied.
            handles.put(JSONObject().put("platform", parts[0]).put("username", parts.getOrElse(1) { "" }))
        }
        val payload = JSONObject().put("handles", handles)
        if (contacts.isNotEmpty()) {
            val cs = JSONArray()
            contacts.forEach { (type, value) -> cs.put(JSONObject().put("type", type).put("value", value)) }
            payload.put("contacts", cs)
        }
        /**
         * A missing or non-array "taken" gives an empty list.
         */
        val arr = request("POST", "/v1/check", payload, sessionToken()).optJSONArray("taken") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                add(
                    TakenHit(
                        username = t.optString("username"),
                        owner = t.optString("owner", ""),
                        contact = t.optString("contact", ""),
                        capturedAt = t.optLong("captured_at"),
                    ),
                )
            }
        }
    }

    /** The live bearer token (the session's, null if logged out). */
    private fun sessionToken(): String? = AdminSession.get(context).token

    /**
     * This returns the same value as sessionToken(): whatever AdminSession holds at the moment of
     * the call, or null.
     */
    fun updateBearerToken(): String? = sessionToken()

    // ── In-app notifications — flowed through the Worker ──────────────────────────────────────────
    /** GET /v1/notifications. Bearer-authenticated. */
    fun notificationsBlocking(): Result<JSONObject> = runCatching {
        request("GET", "/v1/notifications", null, sessionToken())
    }

    /** POST to the given notifications [path] with [body]. */
    fun notificationPostBlocking(path: String, body: JSONObject): Result<JSONObject> = runCatching {
        // The path is appended to base unchanged, so it must begin with "/", for example
        // "/v1/notifications/read".
        request("POST", path, body, sessionToken())
    }

    /** POST /v1/team/message { kind, title, body }. */
    fun teamMessageBlocking(kind: String, title: String, body: String): Result<JSONObject> = runCatching {
        request("POST", "/v1/team/message",
            JSONObject().put("kind", kind).put("title", title).put("body", body), sessionToken())
    }

    /**
     * The blocking call catches its own errors, so the callback gets exactly one Result. An
     * exception thrown by the callback itself is not caught.
     */
    fun teamMessage(kind: String, title: String, body: String, callback: (Result<JSONObject>) -> Unit) =
        executor.execute { callback(teamMessageBlocking(kind, title, body)) }

    // ── Direct messaging ──────────────────────────────────────────────────────────────────────────
    /** GET /v1/comm/contacts. */
    fun commContactsBlocking(): Result<JSONObject> = runCatching {
        request("GET", "/v1/comm/contacts", null, sessionToken())
    }

    /** POST /v1/comm/send { account_id, title, body }. */
    fun commSendBlocking(accountId: Long, title: String, body: String): Result<JSONObject> = runCatching {
        request("POST", "/v1/comm/send",
            JSONObject().put("account_id", accountId).put("title", title).put("body", body), sessionToken())
    }

    /**
     * The blocking call catches its own errors, so the callback gets exactly one Result. An
     * exception thrown by the callback itself is not caught.
     */
    fun commSend(accountId: Long, title: String, body: String, callback: (Result<JSONObject>) -> Unit) =
        executor.execute { callback(commSendBlocking(accountId, title, body)) }

    // ── Meta (Facebook/Instagram) — OAuth via the Worker ──────────────────────────────────────────

    /**
     * Begin a Meta connect (POST /v1/meta/oauth/begin) with the caller's [verifierHash].
     */
    fun metaBegin(verifierHash: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("POST", "/v1/meta/oauth/begin",
                    JSONObject().put("verifier_hash", verifierHash), sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /**
     * Redeem the OAuth `code` together with the raw `verifier` (POST /v1/meta/oauth/redeem).
     */
    fun metaRedeem(code: String, verifier: String, callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("POST", "/v1/meta/oauth/redeem",
                    JSONObject().put("code", code).put("verifier", verifier), sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Meta connection status (GET /v1/meta/status). */
    fun metaStatus(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("GET", "/v1/meta/status", null, sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /** Disconnect Meta (POST /v1/meta/disconnect). */
    fun metaDisconnect(callback: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                callback(Result.success(request("POST", "/v1/meta/disconnect", JSONObject(), sessionToken())))
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /**
     * Resolve a username via POST /v1/meta/lookup. Blocking call; run off the main thread.
     */
    @Throws(IOException::class, JSONException::class)
    fun metaLookupSync(username: String): JSONObject {
        // Besides the declared exceptions, the check in request() can throw IllegalStateException.
        // Callers catching only IOException and JSONException will not see it.
        return request(
            "POST",
            "/v1/meta/lookup",
            JSONObject().put("username", username),
            sessionToken(),
        )
    }

    @Throws(IOException::class, JSONException::class)
    private fun request(method: String, path: String, body: JSONObject?, bearer: String? = null): JSONObject {
        // check throws IllegalStateException, not IOException. The callers' catch of Exception
        // still turns it into a failure Result.
        check(base.isNotEmpty()) { "Login server not configured in this build" }
        val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("content-type", "application/json")
            if (bearer != null) {
                setRequestProperty("authorization", "Bearer $bearer")
            }
            // Output is enabled only when there is a body. Enabling it on HttpURLConnection
            // switches a GET to POST, so GET calls must keep body null.
            doOutput = body != null
        }
        // Kotlin's toByteArray encodes as UTF-8, which matches the JSON content type set above.
        if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // Non-2xx responses deliver their body on errorStream, not inputStream. Reading
        // inputStream on an error status throws instead of returning the server's JSON.
        // errorStream is null when an error status comes with no body; that reads as empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val resp = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // A non-JSON error body makes JSONObject throw JSONException, so callers see that
            // instead of AdminHttpException. An empty body, or a JSON body without "status", gives
            // status "request_failed".
            val status = JSONObject(resp.ifBlank { "{}" }).optString("status", "request_failed")
            throw AdminHttpException(code, status)
        }
        // A blank 2xx body, such as an empty 200, becomes an empty object, so callers never need
        // to handle null.
        return if (resp.isBlank()) JSONObject() else JSONObject(resp)
    }
}
