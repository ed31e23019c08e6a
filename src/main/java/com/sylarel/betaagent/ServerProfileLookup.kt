package com.sylarel.betaagent

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * The real lookup path: POST the configured endpoint with
 * `{ "username": "<handle>" }` and the `X-Sylarel-Key` shared secret, and map
 * each status in the result contract to an [ApiLookup].
 *
 * Fails closed: a transport problem (no network, timeout, the server never
 * answered) is [ApiLookup.Failed], and so are a rejected key (401), an
 * unreadable response, and any status other than the known five. A handle
 * failing this app's structural check is [ApiLookup.NotFound] without a
 * network request.
 */
class ServerProfileLookup(
    private val baseUrl: String,
    private val key: String,
) : ProfileLookup {

    override fun lookup(username: String): ApiLookup {
        // An invalid handle returns NotFound here, so it never reaches the network or the JSON
        // body.
        if (!USERNAME.matches(username)) return ApiLookup.NotFound
        var c: HttpsURLConnection? = null
        return try {
            c = (URL("$baseUrl/v1/lookup").openConnection() as HttpsURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty(KEY_HEADER, key)
            }
            c.outputStream.use { it.write(JSONObject().put("username", username).toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // The body of an error status comes from errorStream. That stream can be null, which
            // leaves the body empty.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            // An empty body makes JSONObject throw, so it maps to "unreadable response", except
            // for a 401.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            parse(code, body)
        } catch (_: IOException) {
            ApiLookup.Failed("network")
        } catch (_: RuntimeException) {
            // e.g. a connection that is not HTTPS - the checker still answers "retry"
            ApiLookup.Failed("network")
        } finally {
            // This runs on every path. c is still null if building the URL or opening the
            // connection threw.
            c?.disconnect()
        }
    }

    companion object {
        private const val KEY_HEADER = "X-Sylarel-Key"

        /**
         * This app's structural handle check - 1-30 of ASCII letters, digits,
         * dot, underscore.
         */
        private val USERNAME = Regex("[A-Za-z0-9._]{1,30}")

        /**
         * Map one HTTP status + body onto the contract. Pure: the network
         * half is [lookup]'s.
         */
        fun parse(httpCode: Int, body: String): ApiLookup {
            // a rejected shared secret is reported as a failure, not as the target's state
            if (httpCode == 401) return ApiLookup.Failed("server key rejected")
            return try {
                val o = JSONObject(body)
                // The JSON status wins over the HTTP code. A 500 carrying "not_found" yields
                // NotFound. A missing status reads as "" and falls to else.
                when (o.optString("status")) {
                    "found" -> ApiLookup.Found(
                        username = o.optString("username"),
                        name = o.optString("name"),
                        biography = o.optString("biography"),
                        photoUrl = o.optString("photo_url"),
                    )
                    "not_found" -> ApiLookup.NotFound
                    "auth_expired" -> ApiLookup.AuthExpired
                    "rate_limited" -> ApiLookup.RateLimited
                    "failed" -> ApiLookup.Failed(o.optString("reason").ifBlank { "server error" })
                    else -> ApiLookup.Failed("unreadable response")
                }
            } catch (_: JSONException) {
                ApiLookup.Failed("unreadable response")
            }
        }

        /** Build-time configuration; blank values mean "not configured" and
         *  yield null. */
        fun fromBuildConfig(): ServerProfileLookup? = create(BuildConfig.SYLAREL_SERVER_URL, BuildConfig.SYLAREL_SERVER_KEY)

        /** Config validation in one place: a secret travels only over https -
         *  a misconfigured `http://` URL fails to construct rather than
         *  quietly sending the key in cleartext. */
        fun create(url: String, key: String): ServerProfileLookup? {
            val base = url.trim().trimEnd('/')
            return if (base.startsWith("https://") && key.isNotBlank())
                ServerProfileLookup(base, key)
            else
                null
        }
    }
}
