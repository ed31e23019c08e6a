package com.sylarel.betaagent

/**
 * OK is the only value that reports success; the others each name a distinct reason.
 */
enum class UpdateResult { OK, NOT_FOUND, INVALID_USERNAME, DUPLICATE_USERNAME, NO_CONTACT_LEFT }
