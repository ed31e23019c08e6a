package com.sylarel.betaagent

/**
 * Result of a bounded scan for an Instagram business account linked to a
 * Facebook Page. [Failed] is distinct from [NotFound]: an API/network failure
 * must never be reported as "not found".
 */
sealed class InstagramAccountScan {
    data class Found(val account: InstagramBusinessAccount) : InstagramAccountScan()
    /**
     * Failed carries no cause, so callers only learn the scan could not conclude.
     */
    object NotFound : InstagramAccountScan()
    object Failed : InstagramAccountScan()
}
