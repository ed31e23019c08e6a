// Stand-in for the SYLAREL admin server ("the Worker"), in memory on 127.0.0.1: see the class comment below.
package com.sylarel.worker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the SYLAREL admin server ("the Worker"): the /v1 paths the app calls, served on
 * 127.0.0.1 by the JDK's HTTP server. Its state lives in memory, seeded from a JSON file (see
 * stubs/worker-seed.json), and every answer is computed from that state and the request. It issues
 * no licence: /v1/licence is always refused. Meta's consent screen is taken as given: the connect
 * launch URL is the app's `/meta/auth` return link itself.
 *
 * Run: `mvn -q compile exec:java@worker -Dexec.args="stubs/worker-seed.json 8787"`; in tests:
 * `WorkerStandIn.start(seedJson)` on a free port.
 */
class WorkerStandIn private constructor(seed: JSONObject, port: Int) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    private val loadedAt = System.currentTimeMillis()
    private val random = SecureRandom()
    private val accounts = objects(seed.optJSONArray("accounts"))
        .onEachIndexed { i, a -> if (!a.has("account_id")) a.put("account_id", i + 1) }
    private val withdrawals = objects(seed.optJSONArray("withdrawals"))
        .onEachIndexed { i, w -> w.put("id", i + 1).put("created_at", loadedAt) }
    private val offers = objects(seed.optJSONArray("offers"))
        .onEach { it.put("ends_at", loadedAt + (it.remove("ends_in_hours") as? Number ?: 0).toLong() * 3_600_000L) }
    private val creators = objects(seed.optJSONArray("creators"))
        .onEachIndexed { i, c -> if (!c.has("platform")) c.put("platform", "INSTAGRAM"); if (!c.has("id")) c.put("id", "creator-${i + 1}") }
    private val notifications = objects(seed.optJSONArray("notifications"))
    private val release = seed.optJSONObject("release")
    private val scanTokens = seed.optJSONObject("scan_tokens") ?: JSONObject()
    private val capture = seed.optJSONObject("capture") ?: JSONObject()
    private val features = seed.optJSONObject("features") ?: JSONObject()
    private val metaAccount = seed.optString("meta_account", "sylarel.agency")

    private val sessions = mutableMapOf<String, JSONObject>()          // bearer token -> account
    private val devices = mutableMapOf<String, String>()               // login|install -> device id
    private val read = mutableSetOf<String>()                          // login|notification id
    private val oauth = mutableMapOf<String, Pair<JSONObject, String>>() // code -> account, verifier hash
    private val metaLinks = mutableMapOf<String, String>()             // login -> Instagram account
    private val scans = mutableMapOf<String, JSONObject>()             // scan session id -> scan
    private val observed = mutableMapOf<String, MutableList<JSONObject>>()
    private val reports = mutableListOf<JSONObject>()

    private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json")

    init {
        server.createContext("/") { ex ->
            val reply = try {
                synchronized(this) { answer(ex) }
            } catch (e: Exception) {
                json(400, status("bad_request"))
            }
            ex.responseHeaders.add("content-type", reply.type)
            ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.use { it.write(reply.bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The observations uploaded for a location scan, oldest first. */
    @Synchronized
    fun observations(scanId: String): List<JSONObject> = observed[scanId].orEmpty().toList()

    private fun answer(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (method == "POST" && text.isNotBlank()) JSONObject(text) else JSONObject()
        if (method == "POST" && path == "/v1/login") return login(body)
        val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        val me = sessions[token] ?: return json(401, status("unauthorized"))
        val login = me.getString("login_id")
        val post = method == "POST"
        Regex("/v1/photo/(\\d+)").matchEntire(path)?.let { m ->
            val photo = accounts.firstOrNull { it.optString("account_id") == m.groupValues[1] }?.optString("photo").orEmpty()
            return if (photo.isEmpty()) json(404, status("no_photo")) else Reply(200, Base64.getDecoder().decode(photo), "image/png")
        }
        Regex("/v1/agent/location-scans/([^/]+)/observations").matchEntire(path)?.let { m ->
            val id = m.groupValues[1]
            if (!post || scans[id]?.optString("login_id") != login) return json(404, status("not_found"))
            val list = observed.getOrPut(id) { mutableListOf() }
            list.add(body.put("received_at", System.currentTimeMillis()))
            return json(200, JSONObject().put("ok", true).put("count", list.size))
        }
        return when ("$method $path") {
            "POST /v1/licence" -> json(403, status("no_licence"))
            "POST /v1/logout" -> { sessions.remove(token); ok() }
            "POST /v1/password" ->
                if (me.optString("password") != body.optString("old_password")) json(403, status("wrong_password"))
                else {
                    me.put("password", body.optString("new_password")).put("must_change_password", false)
                    json(200, JSONObject().put("ok", true).put("profile", profile(me)))
                }
            "GET /v1/profile" -> json(200, JSONObject().put("profile", profile(me)).put("totals", JSONObject()
                .put("lifetime_saved", me.optLong("coins"))
                .put("creators", creators.count { it.optString("owner") == login })))
            "POST /v1/profile" -> {
                for (k in listOf("name", "phone", "email")) me.put(k, body.optString(k))
                json(200, JSONObject().put("profile", profile(me)))
            }
            "GET /v1/leaderboard" -> leaderboard()
            "GET /v1/offers" -> json(200, JSONObject().put("offers", JSONArray(offers)).put("server_time", System.currentTimeMillis()))
            "POST /v1/wallet/withdraw" -> withdraw(me, body)
            "GET /v1/wallet/withdrawals" ->
                json(200, JSONObject().put("withdrawals", JSONArray(withdrawals.filter { it.optString("login_id") == login }.reversed())))
            "GET /v1/agent/map-cities" -> json(200, JSONObject().put("cities", JSONArray(
                creators.filter { it.optString("city").isNotBlank() }
                    .groupingBy { it.optString("city") to it.optString("state") }.eachCount().entries
                    .sortedWith(compareByDescending<Map.Entry<Pair<String, String>, Int>> { it.value }.thenBy { it.key.first })
                    .map { JSONObject().put("city", it.key.first).put("state", it.key.second).put("count", it.value) })))
            "POST /v1/sync" -> sync(me, body)
            "POST /v1/check" -> check(me, body)
            "GET /v1/notifications" -> json(200, JSONObject().put("notifications", JSONArray(
                notifications.filter { it.optString("to").let { to -> to.isEmpty() || to == login } }.map { n ->
                    JSONObject(n.toString()).put("status", if ("$login|${n.optLong("id")}" in read) "read" else "unread")
                })))
            "POST /v1/notifications/read" -> {
                val ids = body.optJSONArray("ids") ?: JSONArray()
                for (i in 0 until ids.length()) read.add("$login|${ids.optLong(i)}")
                ok()
            }
            "POST /v1/meta/oauth/begin" -> {
                val code = hex(16)
                oauth[code] = me to body.optString("verifier_hash")
                json(200, JSONObject().put("launch_url", "${origin(ex)}/meta/auth?code=$code"))
            }
            "POST /v1/meta/oauth/redeem" -> {
                val pending = oauth[body.optString("code")]
                if (pending == null || pending.first !== me || sha256(body.optString("verifier").toByteArray()) != pending.second) {
                    json(400, status("invalid_code"))
                } else {
                    oauth.remove(body.optString("code"))
                    metaLinks[login] = metaAccount
                    json(200, JSONObject().put("ok", true).put("account", metaAccount))
                }
            }
            "GET /v1/meta/status" ->
                json(200, JSONObject().put("connected", login in metaLinks).put("account", metaLinks[login] ?: ""))
            "POST /v1/meta/disconnect" -> { metaLinks.remove(login); ok() }
            "POST /v1/meta/lookup" -> {
                if (login !in metaLinks) return json(401, status("auth_expired"))
                val c = creators.firstOrNull { it.optString("username").equals(body.optString("username"), true) }
                    ?: return json(200, status("not_found"))
                json(200, status("found").put("username", c.optString("username")).put("name", c.optString("name"))
                    .put("biography", c.optString("biography")).put("photo_url", c.optString("photo_url")))
            }
            "GET /v1/app-update/check" -> updateCheck(ex)
            "GET /v1/app-update/download" -> {
                val apk = apk()
                val from = ex.requestHeaders.getFirst("range")?.removePrefix("bytes=")?.removeSuffix("-")?.toIntOrNull()
                if (release == null) json(404, status("no_release"))
                else if (from == null) Reply(200, apk, "application/vnd.android.package-archive")
                else Reply(206, apk.copyOfRange(from.coerceAtMost(apk.size), apk.size), "application/vnd.android.package-archive")
            }
            "POST /v1/agent/location-scans/resolve" -> {
                val handle = scanTokens.optString(body.optString("token"))
                if (handle.isEmpty()) return json(404, status("not_found"))
                val id = "scan-" + hex(6)
                scans[id] = JSONObject().put("login_id", login).put("instagram_handle", handle)
                val creator = creators.firstOrNull { it.optString("username") == handle }?.optString("id")
                json(200, JSONObject().put("scan_session_id", id).put("instagram_handle", handle)
                    .put("creator_id", creator?.ifEmpty { null } ?: handle))
            }
            "POST /v1/devin/report" -> {
                val report = JSONObject().put("id", reports.size + 1).put("login_id", login).put("text", body.optString("text"))
                    .put("attachments", body.optJSONArray("attachments") ?: JSONArray())
                    .put("status", "received").put("created_at", System.currentTimeMillis())
                reports.add(report)
                json(200, JSONObject().put("ok", true).put("id", report.getInt("id")))
            }
            "GET /v1/devin/messages" ->
                json(200, JSONObject().put("messages", JSONArray(reports.filter { it.optString("login_id") == login })))
            else -> json(404, status("not_found"))
        }
    }

    private fun login(body: JSONObject): Reply {
        val id = body.optString("identifier").trim()
        val acc = accounts.firstOrNull { a ->
            id.isNotEmpty() && listOf("login_id", "email", "phone").any { a.optString(it).equals(id, ignoreCase = true) }
        }
        if (acc == null || acc.optString("password") != body.optString("password")) return json(401, status("invalid_credentials"))
        val token = hex(24)
        sessions[token] = acc
        val device = devices.getOrPut(acc.optString("login_id") + "|" + body.optString("install_id")) { "device-" + hex(6) }
        return json(200, JSONObject().put("token", token).put("device_id", device).put("profile", profile(acc)))
    }

    private fun profile(a: JSONObject) = JSONObject().put("login_id", a.optString("login_id")).put("name", a.optString("name"))
        .put("phone", a.optString("phone")).put("email", a.optString("email")).put("admin_name", a.optString("admin_name"))
        .put("must_change_password", a.optBoolean("must_change_password"))

    private fun leaderboard(): Reply {
        val ranked = accounts.sortedWith(compareByDescending<JSONObject> { it.optLong("coins") }.thenBy { it.optString("login_id") })
        val stats = JSONObject()
        for (a in accounts) {
            val mine = withdrawals.filter { it.optString("login_id") == a.optString("login_id") }
            val paid = mine.filter { it.optString("status") == "paid" }
            stats.put(a.optString("login_id"), JSONObject().put("account_id", a.optInt("account_id"))
                .put("withdrawn_coins", paid.sumOf { it.optLong("amount") }).put("withdrawn_count", paid.size)
                .put("pending_coins", mine.filter { it.optString("status") == "pending" }.sumOf { it.optLong("amount") }))
        }
        return json(200, JSONObject().put("stats", stats).put("users", JSONArray(ranked.mapIndexed { i, a ->
            JSONObject().put("rank", i + 1).put("name", a.optString("name")).put("login_id", a.optString("login_id"))
                .put("coins", a.optLong("coins"))
        })))
    }

    /** A pending withdrawal; paid and pending ones already take their coins out of the balance. */
    private fun withdraw(me: JSONObject, body: JSONObject): Reply {
        val login = me.getString("login_id")
        val amount = body.optLong("amount")
        val spent = withdrawals.filter { it.optString("login_id") == login && it.optString("status") != "rejected" }
            .sumOf { it.optLong("amount") }
        if (amount <= 0 || amount > me.optLong("coins") - spent) return json(400, status("insufficient_balance"))
        if (body.optString("upi").isBlank()) return json(400, status("upi_required"))
        val w = JSONObject().put("id", withdrawals.size + 1).put("login_id", login).put("amount", amount)
            .put("upi", body.optString("upi")).put("note", body.optString("note")).put("status", "pending")
            .put("created_at", System.currentTimeMillis())
        withdrawals.add(w)
        return json(200, JSONObject().put("ok", true).put("withdrawal", w))
    }

    private fun ownedElsewhere(login: String, platform: String, username: String) = creators.firstOrNull {
        it.optString("platform").equals(platform, true) && it.optString("username").equals(username, true) &&
            it.optString("owner") != login
    }

    private fun ownerName(c: JSONObject) =
        accounts.firstOrNull { it.optString("login_id") == c.optString("owner") }?.optString("name") ?: c.optString("owner")

    /** Takes the device's creators unless another agent owns them; those come back as taken. */
    private fun sync(me: JSONObject, body: JSONObject): Reply {
        val login = me.getString("login_id")
        val taken = JSONArray()
        var accepted = 0
        for (row in objects(body.optJSONArray("creators"))) {
            val platform = row.optString("platform")
            val username = row.optString("username")
            val other = ownedElsewhere(login, platform, username)
            if (other != null) {
                taken.put(JSONObject().put("platform", platform).put("username", username).put("owner", ownerName(other)))
                continue
            }
            creators.removeAll { it.optString("platform") == platform && it.optString("username").equals(username, true) }
            creators.add(JSONObject().put("id", "creator-" + hex(4)).put("platform", platform).put("username", username).put("owner", login)
                .put("name", row.optString("display_name")).put("biography", row.optString("bio_excerpt"))
                .put("city", row.optString("creator_city")).put("state", row.optString("creator_region"))
                .put("photo_url", row.optString("photo_url")).put("contacts", row.optJSONArray("contacts") ?: JSONArray())
                .put("captured_at", row.optLong("captured_at")))
            accepted++
        }
        body.optJSONArray("usage")?.let { if (it.length() > 0) me.put("usage", it) }
        return json(200, JSONObject().put("ok", true).put("accepted", accepted).put("taken", taken)
            .put("capture", capture).put("features", features))
    }

    /** Which of the asked handles and contacts another agent already owns. */
    private fun check(me: JSONObject, body: JSONObject): Reply {
        val login = me.getString("login_id")
        val taken = JSONArray()
        for (h in objects(body.optJSONArray("handles"))) {
            val c = ownedElsewhere(login, h.optString("platform"), h.optString("username")) ?: continue
            taken.put(JSONObject().put("username", c.optString("username")).put("owner", ownerName(c))
                .put("captured_at", c.optLong("captured_at")))
        }
        for (k in objects(body.optJSONArray("contacts"))) {
            val c = creators.firstOrNull { c ->
                c.optString("owner") != login && objects(c.optJSONArray("contacts")).any {
                    it.optString("type") == k.optString("type") && it.optString("value") == k.optString("value")
                }
            } ?: continue
            taken.put(JSONObject().put("username", c.optString("username")).put("owner", ownerName(c))
                .put("contact", k.optString("value")).put("captured_at", c.optLong("captured_at")))
        }
        return json(200, JSONObject().put("taken", taken))
    }

    private fun updateCheck(ex: HttpExchange): Reply {
        val installed = Regex("versionCode=(\\d+)").find(ex.requestURI.query.orEmpty())?.groupValues?.get(1)?.toLong() ?: 0L
        val r = release
        if (r == null || r.optLong("version_code") <= installed) return json(200, JSONObject().put("updateAvailable", false))
        val apk = apk()
        return json(200, JSONObject().put("updateAvailable", true)
            .put("versionCode", r.optLong("version_code")).put("versionName", r.optString("version_name"))
            .put("minSupportedVersionCode", r.optLong("min_supported_version_code")).put("mandatory", r.optBoolean("mandatory"))
            .put("minSdk", r.optInt("min_sdk")).put("sizeBytes", apk.size).put("sha256", sha256(apk))
            .put("downloadUrl", "${origin(ex)}/v1/app-update/download").put("notes", r.optString("notes")))
    }

    private fun apk(): ByteArray = Base64.getDecoder().decode(release?.optString("apk_base64").orEmpty())

    private fun origin(ex: HttpExchange) = "http://" + ex.requestHeaders.getFirst("host")

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun status(s: String) = JSONObject().put("status", s)

    private fun ok() = json(200, JSONObject().put("ok", true))

    private fun json(code: Int, o: JSONObject) = Reply(code, o.toString().toByteArray())

    companion object {
        private fun objects(a: JSONArray?): MutableList<JSONObject> =
            (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }.toMutableList()

        /** Starts a stand-in on 127.0.0.1 ([port] 0 picks a free one) seeded from [seedJson]. */
        fun start(seedJson: String, port: Int = 0) = WorkerStandIn(JSONObject(seedJson), port)

        /** args: seed file, port (8787 when left out). */
        @JvmStatic
        fun main(args: Array<String>) {
            val w = start(File(args.getOrElse(0) { "stubs/worker-seed.json" }).readText(), args.getOrElse(1) { "8787" }.toInt())
            println("Worker stand-in listening on http://127.0.0.1:${w.port}")
        }
    }
}
