package com.sylarel.betaagent

import android.content.Context
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdminSessionTest {

    private fun licenceValidWith(licence: String?): Boolean {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("sylarel_admin_session", Context.MODE_PRIVATE).edit().putString("licence", licence).commit()
        return AdminSession.get(app).licenceValid()
    }

    @Test
    fun licenceRefusesMissingUnsignedAndForeignSignedGrants() {
        val payload = JSONObject().put("expires_at", System.currentTimeMillis() + 86_400_000L).toString().toByteArray()
        val b64 = { b: ByteArray -> Base64.encodeToString(b, Base64.NO_WRAP) }
        assertFalse(licenceValidWith(null))
        assertFalse(licenceValidWith(JSONObject().put("payload", b64(payload)).toString()))
        // Signed, but by a key that is not the admin server's: a tampered grant.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(other.private); update(payload) }.sign()
        assertFalse(licenceValidWith(JSONObject().put("payload", b64(payload)).put("sig", b64(sig)).toString()))
    }
}
