package com.sylarel.betaagent

/** plausibility check for display names. a name passes only with a sane length, enough letters,
 *  no known corruption characters, mostly name characters, and none of a few focused corruption
 *  guards (all-caps-with-digits junk / digit-wedged tokens / mixed-script or over-accented tokens). */
object DisplayNames {
    private val BAD_CHARS = Regex("[|\\<>{}\\[\\]]")
    // a lone lowercase letter followed by whitespace at the start of the name
    private val STRAY_LEAD = Regex("^[a-z]\\s")

    fun plausible(name: String): Boolean {
        val n = name.trim()

        var nameChars = 0
        var nonWhitespaceChars = 0
        var index = 0
        while (index < n.length) {
            val codepoint = n.codePointAt(index)
            if (!Character.isWhitespace(codepoint)) {
                nonWhitespaceChars++
                val category = Character.getType(codepoint)
                if (Character.isLetter(codepoint) ||
                    category == Character.NON_SPACING_MARK.toInt() ||
                    category == Character.COMBINING_SPACING_MARK.toInt()
                ) nameChars++
            }
            index += Character.charCount(codepoint)
        }
        // Spaces are neither uppercase nor digits, so this flags only single-token names like
        // "ABC123".
        val digitWedgedAllCaps = n.any { it.isDigit() } && n.all { it.isUpperCase() || it.isDigit() }

        val lengthOk = n.length in 2..60
        // This counts per UTF-16 char, so letters outside the BMP don't count here.
        val letterCount = n.count { it.isLetter() }
        val enoughLetters = letterCount >= 2
        val noKnownCorruption = !BAD_CHARS.containsMatchIn(n) &&
                !STRAY_LEAD.containsMatchIn(n) &&
                n.count { it == '"' } % 2 == 0 && !n.contains('%')
        // For example, "J.R." has 2 name characters out of 4, which still passes (4 >= 4).
        val mostlyNameCharacters = nameChars * 2 >= nonWhitespaceChars
        val noWedgedCaps = !digitWedgedAllCaps
        val noMixedScriptTokens = n.split(Regex("\\s+")).none { implausibleToken(it) }

        return lengthOk && enoughLetters && noKnownCorruption &&
                mostlyNameCharacters && noWedgedCaps && noMixedScriptTokens
    }

    // a whitespace-delimited token is implausible on any one of:
    //  - a Latin letter together with a Cyrillic or Greek letter (confusable spoof).
    //  - a digit right after a letter once the token has shown a lowercase letter (h4ck, adm1n-style handle).
    //  - 2+ non-ASCII Latin letters in one token.
    private fun implausibleToken(token: String): Boolean {
        var sawLatin = false
        var sawForeignScript = false
        var extendedAscii = 0
        var sawDigit = false
        var prevLetter = false
        var sawLowInToken = false
        var index = 0
        while (index < token.length) {
            val codepoint = token.codePointAt(index)
            val isLetter = Character.isLetter(codepoint)
            val isDigit = Character.isDigit(codepoint)
            sawLowInToken = sawLowInToken || Character.isLowerCase(codepoint)
            // Common or inherited code points, such as digits, punctuation and marks, affect no
            // script flag.
            when (Character.UnicodeScript.of(codepoint)) {
                Character.UnicodeScript.LATIN -> {
                    sawLatin = sawLatin || isLetter
                    // Letters above 0x7F are accented Latin; e.g. "Renée" has two, so the token
                    // fails.
                    if (isLetter && codepoint > 0x7F) extendedAscii++
                }
                Character.UnicodeScript.CYRILLIC,
                Character.UnicodeScript.GREEK -> sawForeignScript = sawForeignScript || isLetter
                else -> {}
            }
            // A digit counts only directly after a letter once a lowercase letter has appeared, so
            // "adm1n" is flagged but "R2D2" isn't here.
            sawDigit = sawDigit || (isDigit && prevLetter && sawLowInToken)
            prevLetter = isLetter
            index += Character.charCount(codepoint)
        }
        return (sawLatin && sawForeignScript) || extendedAscii >= 2 || sawDigit
    }
}
