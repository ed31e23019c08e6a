package com.sylarel.betaagent

import org.json.JSONObject

/**
 * One captured creator record: the handle and name, the email and phone fields,
 * a label for where it came from, the raw text it was parsed from, when it was
 * captured, and whether a human should review it.
 */
data class CreatorRecord(
    val handle: String,
    val name: String,
    val email: String,
    val phone: String,
    val source: String,
    val rawText: String,     // the text the fields were parsed from
    val capturedAt: Long = System.currentTimeMillis(),
    val needsReview: Boolean = false,
) {
    /**
     * Key names here must match those read in fromJson, or a round-trip silently drops the field.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("handle", handle)
        put("name", name)
        put("email", email)
        put("phone", phone)
        put("source", source)
        put("rawText", rawText)
        put("capturedAt", capturedAt)
        put("needsReview", needsReview)
    }

    companion object {
        /**
         * Missing string keys become empty strings. A missing capturedAt becomes the load time, so
         * such records look freshly captured. A missing needsReview becomes false.
         */
        fun fromJson(o: JSONObject): CreatorRecord {
            return CreatorRecord(
                handle = o.optString("handle"),
                name = o.optString("name"),
                email = o.optString("email"),
                phone = o.optString("phone"),
                source = o.optString("source"),
                rawText = o.optString("rawText"),
                capturedAt = o.optLong("capturedAt", System.currentTimeMillis()),
                needsReview = o.optBoolean("needsReview", false),
            )
        }
    }
}
