/*
 * Enumerates the kinds of result a single screen scan can produce.
 */
package com.sylarel.betaagent

enum class ScanKind {
    SYLAREL_VISIBLE,
    BLANK_FRAME,
    NO_TEXT,
    NOT_INSTAGRAM,
    INSTAGRAM_DETECTED,
    PROFILE_DETECTED,
    DATA_EXTRACTED,
    CONTACT_WITHOUT_PROFILE
}
