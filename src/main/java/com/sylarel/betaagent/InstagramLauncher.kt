package com.sylarel.betaagent

class InstagramLauncher(
    private val isInstalled: () -> Boolean,
    private val start: () -> Unit,
) {
    /** How many times a launch was attempted. */
    var attempts: Int = 0
        private set

    fun launch(): LaunchResult {
        // Counted before the install check, so NotInstalled attempts are included.
        attempts += 1
        // Report a missing app instead of attempting the start.
        if (!isInstalled()) return LaunchResult.NotInstalled
        return try {
            start()
            LaunchResult.Launched
        } catch (e: Exception) {
            // Falls back to the class name when there is no message.
            LaunchResult.Failed(e.localizedMessage ?: e.javaClass.simpleName)
        }
    }
}
