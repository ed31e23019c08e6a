package com.sylarel.betaagent

/** Outcome of an Instagram launch attempt. */
sealed class LaunchResult {
    /**
     * Means start() returned without throwing, nothing more.
     */
    object Launched : LaunchResult()

    /** Instagram is not installed. Distinct from [Failed]. */
    object NotInstalled : LaunchResult()

    /** Instagram is installed but failed to start. */
    data class Failed(val reason: String) : LaunchResult()
}
