package com.sylarel.betaagent

/** Platform a creator was captured on; stored by [name]. */
enum class Platform(val label: String, private val profileBase: String) {
    INSTAGRAM("Instagram", "https://www.instagram.com/");

    /** Lowercase handle without "@", e.g. " @Some.User " gives "some.user"; empty when not a valid handle. */
    fun normalizeUsername(username: String): String =
        username.trim().removePrefix("@").lowercase().takeIf { HANDLE.matches(it) }.orEmpty()

    /** Public profile link, empty when there is no valid handle. */
    fun profileUrl(username: String): String =
        normalizeUsername(username).let { if (it.isEmpty()) "" else "$profileBase$it/" }

    companion object {
        private val HANDLE = Regex("[a-z0-9._]{1,30}")

        /** Inverse of [name]; an unknown name throws. */
        fun fromName(name: String): Platform = valueOf(name)
    }
}
