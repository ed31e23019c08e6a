package com.sylarel.betaagent

/** Reads one platform's screens from OCR lines. */
interface PlatformAdapter {
    /** True when the screen is a profile of this platform; [lower] is the whole text lowercased. */
    fun isProfile(lines: List<String>, lower: String): Boolean

    /** True when the lowercased text is the platform's own UI (feed, search, chats, profiles). */
    fun isPlatformScreen(lower: String): Boolean

    /** Handle and display name read from the top of a profile screen. */
    fun header(text: String, lines: List<String>): ProfileHeader
}
