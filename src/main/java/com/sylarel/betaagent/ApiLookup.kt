/*
 * Each lookup ends in exactly one case: Found carries the profile fields, Failed carries a reason,
 * and the other three carry nothing.
 */
package com.sylarel.betaagent

/** Result of one profile lookup through the Instagram API or the admin server. */
sealed class ApiLookup {
    data class Found(
        val username: String,
        val name: String,
        val biography: String,
        val photoUrl: String,
    ) : ApiLookup()

    object NotFound : ApiLookup()
    object AuthExpired : ApiLookup()
    object RateLimited : ApiLookup()
    data class Failed(val reason: String) : ApiLookup()
}
