/*
 * Keeps the admin sign-in state in one private preferences file and reads it back on every access,
 * so every instance from get() sees what any other one wrote. save stores whichever fields a
 * server answer carries and keeps the old value of any field that is missing or empty. It stores a
 * licence only after the static licenceValid check passes, and clear removes those four keys.
 * licenceValid() re-checks the stored licence on each call, so a licence that expires turns false
 * without being rewritten.
 */
package com.sylarel.betaagent

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * The signed-in admin session, kept in the app's private preferences: bearer token, profile,
 * the device id the server assigned and the licence the admin server signed.
 */
class AdminSession private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("sylarel_admin_session", Context.MODE_PRIVATE)

    /**
     * Null until a save stored a non-empty value, and null again after clear.
     */
    val token: String? get() = prefs.getString("token", null)
    val deviceId: String? get() = prefs.getString("device_id", null)

    /**
     * Parsed again from the stored JSON on every read: a missing key gives "" (or false for
     * must_change_password), and stored text that is not a JSON object makes JSONObject throw
     * here.
     */
    val profile: AdminProfile?
        get() = prefs.getString("profile", null)?.let { raw ->
            val p = JSONObject(raw)
            AdminProfile(
                loginId = p.optString("login_id"),
                name = p.optString("name"),
                phone = p.optString("phone"),
                email = p.optString("email"),
                adminName = p.optString("admin_name"),
                mustChangePassword = p.optBoolean("must_change_password"),
            )
        }

    /** Keeps a sign-in or renew answer: token, device id, profile, and the licence only if it is valid. */
    fun save(answer: JSONObject) {
        val edit = prefs.edit()
        // An empty or absent token in the answer is not written, so a renew answer without one
        // keeps the earlier token.
        answer.optString("token").takeIf { it.isNotEmpty() }?.let { edit.putString("token", it) }
        answer.optString("device_id").takeIf { it.isNotEmpty() }?.let { edit.putString("device_id", it) }
        answer.optJSONObject("profile")?.let { edit.putString("profile", it.toString()) }
        // An absent, unsigned or expired licence is simply not written, so the previously stored
        // licence stays in place.
        answer.optJSONObject("licence")?.toString()?.takeIf { licenceValid(it) }?.let { edit.putString("licence", it) }
        // apply writes to disk in the background, but reads through the same preferences see the
        // new values at once.
        edit.apply()
    }

    /** Signs out: everything but the install epoch is forgotten. */
    fun clear() {
        // install_epoch is deliberately left out, so installEpoch keeps its first value across
        // sign-outs.
        prefs.edit().remove("token").remove("device_id").remove("profile").remove("licence").apply()
    }

    fun saveProfileJson(profile: JSONObject) {
        prefs.edit().putString("profile", profile.toString()).apply()
    }

    /** First time this install asked, kept for good. */
    fun installEpoch(): Long = prefs.getLong("install_epoch", 0L).takeIf { it > 0 }
        ?: System.currentTimeMillis().also { prefs.edit().putLong("install_epoch", it).apply() }

    /**
     * The licence is {"payload": base64 JSON with expires_at (ms), "sig": base64 ECDSA P-256
     * SHA-256 over the payload bytes}, signed by the admin server and checked against
     * [BuildConfig.SYLAREL_ADMIN_PUBKEY]. Anything unsigned, tampered or expired is refused.
     */
    fun licenceValid(): Boolean = licenceValid(prefs.getString("licence", null))

    companion object {
        fun get(context: Context): AdminSession = AdminSession(context)

        // Each failure becomes false through the catch: a null licence turns into "", which
        // JSONObject rejects. Missing payload or sig keys, bad base64, a bad public key or a
        // signature mismatch all fail the same way. A payload without expires_at reads as 0 and is
        // therefore expired.
        fun licenceValid(licence: String?): Boolean = try {
            val l = JSONObject(licence ?: "")
            val payload = Base64.decode(l.getString("payload"), Base64.DEFAULT)
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.SYLAREL_ADMIN_PUBKEY, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(payload) }
            // The signature over the exact decoded payload bytes is checked first, and the expiry
            // is read only from a payload whose signature held.
            verifier.verify(Base64.decode(l.getString("sig"), Base64.DEFAULT)) &&
                JSONObject(String(payload)).optLong("expires_at") > System.currentTimeMillis()
        } catch (e: Exception) {
            false
        }
    }
}
