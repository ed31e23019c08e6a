package com.sylarel.betaagent

/**
 * An email candidate weighed when resolving email misreads, with how often it was seen exactly and
 * as a glyph variant.
 */
class EmailMisreadResult(
    user: String, name: String,
    val value: String, val review: String, val api: Boolean,
    val exact: Int, val glyph: Int,
    val lastExact: Long, val firstGlyph: Long,
) {
    /**
     * Text before the first '@'; a value with no '@' keeps the whole string as its local part.
     */
    val local: String = value.substringBefore('@')

    /** 2+ glyph-variant sightings whose address matches the creator's identity. */
    val glyphOk: Boolean = glyph >= 2 && LeadDatabase.identityMatch(value, user, name)

    /** 2+ exact sightings, or a glyph match that passed the identity check. */
    val confirmed: Boolean = exact >= 2 || glyphOk
}
