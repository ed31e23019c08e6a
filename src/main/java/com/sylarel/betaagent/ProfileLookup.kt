package com.sylarel.betaagent

import java.io.UnsupportedEncodingException
import org.json.JSONException

/**
 * Looks up a profile by username.
 */
interface ProfileLookup {
    /**
     * Declared so Java callers see both exceptions as checked. Kotlin callers must still handle
     * them.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun lookup(username: String): ApiLookup
}
