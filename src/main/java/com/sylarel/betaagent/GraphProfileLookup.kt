package com.sylarel.betaagent

import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Business Discovery client over plain HttpsURLConnection. Reads PUBLIC
 * professional fields (username, name, biography, profile picture) for a
 * username through the requester's own business account. Each call returns a
 * typed [ApiLookup] in memory; the response body is not stored.
 *
 * Error policy: code 190 → AuthExpired; codes 4/17/32/613/80002 →
 * RateLimited; code 110, and code 100 with subcode 2207013 → NotFound (skip
 * the creator); anything else → Failed.
 */
class GraphProfileLookup(
    private val token: String,
    private val igUserId: String,
    private val version: String = GRAPH_VERSION,
) : ProfileLookup {

    override fun lookup(username: String): ApiLookup {
        // The username is embedded raw in the fields expression, so only these characters are let
        // through. Anything else returns NotFound without a network call.
        if (!USERNAME.matches(username)) return ApiLookup.NotFound
        val fields = URLEncoder.encode(
            "business_discovery.username($username){username,name,biography,profile_picture_url}",
            "UTF-8",
        )
        // Declared outside the try so finally can disconnect even when opening or reading throws.
        var connection: HttpsURLConnection? = null
        return try {
            connection = (URL("https://graph.facebook.com/$version/$igUserId?fields=$fields")
                .openConnection() as HttpsURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                // The token travels in the header, so it never appears in the URL.
                setRequestProperty("Authorization", "Bearer $token")
            }
            // Reading responseCode sends the request. A null errorStream becomes "", which
            // JSONObject rejects, so the result is Failed("unreadable response").
            val code = connection.responseCode
            // Error bodies carry the Graph error envelope; either way the body
            // is parsed in memory and never logged/stored.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            parse(body)
        } catch (e: IOException) {
            // Connect and read timeouts are IOExceptions and land here.
            ApiLookup.Failed("network")
        } catch (e: RuntimeException) {
            // Malformed-URL / handshake faults must not surface as a crash.
            ApiLookup.Failed("network")
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        const val GRAPH_VERSION = "v26.0"

        // Instagram usernames: letters, digits, underscore, period; max 30.
        private val USERNAME = Regex("[A-Za-z0-9._]{1,30}")

        /** Pure parse step, unit-testable with fixture responses. */
        fun parse(body: String): ApiLookup = try {
            val json = JSONObject(body)
            val error = json.optJSONObject("error")
            if (error != null) {
                // optInt returns 0 when the code is absent, so the result is Failed("api error
                // 0").
                when (val code = error.optInt("code")) {
                    190 -> ApiLookup.AuthExpired
                    4, 17, 32, 613, 80002 -> ApiLookup.RateLimited
                    100 -> {
                        // Subcode 2207013 is a per-creator outcome: skip it.
                        if (error.optInt("error_subcode") == 2207013) ApiLookup.NotFound
                        else ApiLookup.Failed("api error 100")
                    }
                    110 -> ApiLookup.NotFound
                    else -> ApiLookup.Failed("api error $code")
                }
            } else {
                val bd = json.optJSONObject("business_discovery")
                // A body with neither an error nor business_discovery is treated as NotFound.
                // Missing fields inside it come back as "" from optString.
                if (bd == null) ApiLookup.NotFound
                else ApiLookup.Found(
                    username = bd.optString("username"),
                    name = bd.optString("name"),
                    biography = bd.optString("biography"),
                    photoUrl = bd.optString("profile_picture_url"),
                )
            }
        } catch (e: JSONException) {
            ApiLookup.Failed("unreadable response")
        }
    }
}
