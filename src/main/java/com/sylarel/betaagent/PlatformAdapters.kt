package com.sylarel.betaagent

object PlatformAdapters {
    fun forPlatform(platform: Platform): PlatformAdapter = when (platform) {
        Platform.INSTAGRAM -> InstagramScreenAnalyzer
    }
}
