package com.sylarel.betaagent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Runtime state and flow for the single SYLAREL Instagram connection (Meta).
 * The OAuth exchange runs through the SYLAREL backend; the device only keeps a
 * per-attempt PKCE verifier in its private prefs until the code is redeemed.
 * [lookup] is non-null only when an Instagram account is connected.
 */
object InstagramConnection {

    /**
     * Going through the application context means every caller, Activity or not, reads the same
     * private prefs file.
     */
    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The connected Instagram username, or null. */
    fun connectedAccount(c: Context): String? =
        if (!prefs(c).getBoolean(KEY_CONNECTED, false)) null else prefs(c).getString(KEY_ACCOUNT, "")

    /** Resolve the connected Meta account through the SYLAREL backend. Null when not connected. */
    fun lookup(c: Context): ProfileLookup? =
        if (prefs(c).getBoolean(KEY_CONNECTED, false)) AdminMetaLookup(AdminClient(c)) else null

    /** The connected Meta lookup, falling back to the server profile lookup. */
    fun reviewLookup(c: Context): ProfileLookup? =
        lookup(c) ?: ServerProfileLookup.fromBuildConfig()

    /**
     * Clears the local connection state and asks the backend to drop the
     * Meta authorization.
     */
    fun disconnect(c: Context) {
        // clear() also drops any in-flight verifier, so a return link arriving after disconnect is
        // reported as expired.
        prefs(c).edit().clear().apply()
        // Best-effort: the result is ignored; local state is already cleared.
        AdminClient(c).metaDisconnect { }
    }

    /**
     * Start the SYLAREL-mediated Instagram API connection.
     */
    fun connect(activity: Activity) {
        // Fresh PKCE verifier per attempt; it never leaves this device.
        val verifier = newVerifier()
        // Stored before metaBegin so onAppLink can find it when the link returns. A newer connect
        // overwrites it, so an older attempt's link can no longer be redeemed.
        prefs(activity).edit().putString(KEY_VERIFIER, verifier).apply()
        // Only the digest goes out at begin. The raw verifier is sent later with metaRedeem so the
        // backend can match the two.
        val challenge = sha256Hex(verifier)
        AdminClient(activity).metaBegin(challenge) { r ->
            r.onSuccess { json ->
                val launch = json.optString("launch_url")
                // optString yields "" for a missing key, so an absent URL and an empty one both
                // end here.
                if (launch.isEmpty()) {
                    // The backend answered without a launch URL.
                    noteListener?.invoke("Instagram connection failed: no launch URL.")
                } else {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(launch))
                    )
                }
            }
            // The stored verifier is now orphaned: clear it and report the cause.
            r.onFailure { e ->
                prefs(activity).edit().remove(KEY_VERIFIER).apply()
                noteListener?.invoke(
                    "Instagram connection could not start (${e.javaClass.simpleName})."
                )
            }
        }
    }

    /**
     * Handle the `/meta/auth` return link. Returns true when the link was
     * consumed by this flow.
     */
    fun onAppLink(c: Context, uri: Uri?): Boolean {
        // A null path counts as empty, so unrelated links return false and stay with other
        // handlers.
        if (uri == null || !(uri.path ?: "").startsWith("/meta/auth")) return false
        // Denied / failed connection: surface the backend's reason.
        uri.getQueryParameter("error")?.let { err ->
            noteListener?.invoke("Instagram connection failed ($err).")
            // The link is claimed even on error, and the stored verifier stays.
            return true
        }
        // A link with neither error nor code is still claimed, but nothing happens.
        val code = uri.getQueryParameter("code") ?: return true
        // Redeem server-side; the device only proves knowledge of its in-flight verifier.
        val verifier = prefs(c).getString(KEY_VERIFIER, null)
        // Absent after disconnect, after a failed begin, or after an earlier redeem, so a replayed
        // link lands here.
        if (verifier == null) {
            noteListener?.invoke("Instagram connection expired; press Connect Instagram API again.")
            return true
        }
        // The redeem completes later. This method returns true before its outcome is known.
        AdminClient(c).metaRedeem(code, verifier) { r ->
            r.onSuccess { json ->
                val username = json.optString("account")
                // All three changes go in one edit, so connected and the username are stored
                // together. A missing "account" field is stored as "".
                prefs(c).edit()
                    .putBoolean(KEY_CONNECTED, true)
                    .putString(KEY_ACCOUNT, username)
                    .remove(KEY_VERIFIER)
                    .apply()
                noteListener?.invoke("Instagram connected: @$username. AUTO REVIEW now checks bios through the API.")
            }
            // The verifier is kept on failure, so the same link can be tried again.
            r.onFailure { e ->
                noteListener?.invoke(
                    when (e) {
                        is AdminHttpException -> "Instagram link failed (${e.statusText})."
                        else -> "Instagram link failed (network)."
                    }
                )
            }
        }
        return true
    }

    /** A fresh code_verifier: 32 CSPRNG bytes, base64url, no padding. */
    private fun newVerifier(): String {
        // 32 bytes encode to 43 base64url characters without padding.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
    }

    /** Lowercase hex SHA-256 of the verifier, sent as the code challenge. */
    private fun sha256Hex(verifier: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Renaming these keys leaves previously stored state unread.
     */
    private const val PREFS = "sylarel_instagram_api"
    private const val KEY_CONNECTED = "connected"
    private const val KEY_ACCOUNT = "ig_username"
    private const val KEY_VERIFIER = "pkce_verifier"

    /** Receives user-facing messages from the connection flow. */
    @Volatile
    var noteListener: ((String) -> Unit)? = null

    /** True when the Meta app id and the admin server URL are compiled in. */
    fun configured(): Boolean =
        BuildConfig.META_APP_ID.isNotEmpty() &&
            "https://admin.example".isNotEmpty()
}

/**
 * Bounded Graph API discovery of a Facebook Page's linked Instagram business
 * account. Follows the `paging.next` cursor for at most 5 pages.
 *
 * @param firstUrl the absolute first-page URL.
 * @param fetcher performs a GET and returns the body text, or null on any
 *   I/O failure.
 */
fun scanInstagramAccounts(
    firstUrl: String,
    fetcher: (String) -> String?,
    maxPages: Int = 5,
): InstagramAccountScan {
    var url: String = firstUrl
    // The page count is capped at 5: maxPages 10 gives at most 5 fetches. Zero or negative fetches
    // nothing and returns NotFound.
    repeat(maxPages.coerceIn(0, 5)) {
        val body = fetcher(url) ?: return InstagramAccountScan.Failed
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            return InstagramAccountScan.Failed
        }
        // An error object means Failed even when a data array is also present.
        if (json.optJSONObject("error") != null) return InstagramAccountScan.Failed
        // A body without a `data` array is not proof that no account is linked.
        val data = json.optJSONArray("data") ?: return InstagramAccountScan.Failed
        for (j in 0 until data.length()) {
            // One non-object entry fails the whole scan instead of being skipped.
            val page = data.optJSONObject(j) ?: return InstagramAccountScan.Failed
            // Key absent: this page has no linked account; keep scanning.
            // A linked account must carry a non-empty id.
            val biz = page.optJSONObject("instagram_business_account") ?: continue
            val id = biz.optString("id")
            if (id.isEmpty()) return InstagramAccountScan.Failed
            // The first linked account in response order wins. Its username may be "".
            return InstagramAccountScan.Found(
                InstagramBusinessAccount(id, biz.optString("username")))
        }
        // A missing paging object or next field both become "".
        val next = json.optJSONObject("paging")?.optString("next") ?: ""
        // No further cursor: every page was checked without a linked account.
        if (next.isEmpty()) return InstagramAccountScan.NotFound
        url = next
    }
    // Page bound reached with a cursor still open: reported as NotFound.
    return InstagramAccountScan.NotFound
}
