package com.sylarel.betaagent

object RecordExtractor {
    /**
     * Both EMAIL and SPLIT_DOT splice this alternation in, so the dots inside endings are escaped,
     * and adding an ending here changes both matching and repair.
     */
    const val EMAIL_TLDS = """com|co\.in|in|net|org|io|me|info|biz|edu|app|dev|ai|xyz|live|online|store|email"""

    private val EMAIL = Regex("""(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\.(?:$EMAIL_TLDS)\b""")
    /**
     * The lookbehind stops a match from starting mid-number or after a plus. The body needs 8 to
     * 20 characters that begin and end with a digit, so "+91 98765 43210" matches.
     */
    private val PHONE = Regex("""(?<![\d+])\+?\d[\d ()-]{6,18}\d(?!\d)""")
    private val HANDLE = Regex("""(?<![\w.@])@[A-Za-z0-9._]{2,30}""")
    /**
     * This pattern is used only to reject phone candidates that are shaped like dates, such as
     * "12-05-2023".
     */
    private val DATE = Regex("""(?:\d{1,2}[-/.]){2}\d{2,4}|\d{4}(?:[-/.]\d{1,2}){2}""")

    // Patterns used by normalizeForEmail to repair OCR output.
    private val SPACE_AFTER_AT = Regex("""@[ \t]+""")
    private val SPLIT_DOT = Regex("""(?i)(@[A-Z0-9.-]*[A-Z0-9])[ \t]*\.[ \t]*($EMAIL_TLDS)\b""")
    private val CORN = Regex("""(?i)(@[A-Z0-9.-]+\.)corn\b""")
    private val INVISIBLE = Regex("""[\u00AD\u200B-\u200F\u202A-\u202E\u2060-\u2064\uFEFF]""")

    // Minimum local-part length per provider domain.
    private val PROVIDER_MIN_LOCAL: Map<String, Int> = mapOf(
        "gmail.com" to 3,
        "googlemail.com" to 3,
        "yahoo.com" to 3,
        "yahoo.co.in" to 3,
        "icloud.com" to 3,
        "rediffmail.com" to 3,
        "outlook.com" to 3,
        "hotmail.com" to 3,
        "protonmail.com" to 3,
        "proton.me" to 3
    )

    fun normalizeForEmail(text: String): String = text
        .replace('©', '@')                  // copyright sign read in place of @
        .replace('＠', '@')                 // fullwidth @
        .replace('。', '.').replace('．', '.').replace('﹒', '.').replace('\uA4F8', '.')  // dot look-alikes
        .replace(INVISIBLE, "")
        .replace(SPACE_AFTER_AT, "@")
        .replace(SPLIT_DOT, "$1.$2")
        .replace(CORN, "$1com")

    /**
     * The whole value must match EMAIL; partial matches fail.
     */
    fun isValidEmail(value: String): Boolean {
        if (!EMAIL.matches(value)) return false
        val local = value.substringBefore('@')
        // The regex alone allows consecutive dots and a local part that ends in a dot, so both are
        // rejected here.
        if (".." in value || local.endsWith(".")) return false
        // Pure-digit locals shorter than six characters are rejected.
        if (local.all { it.isDigit() } && local.length < 6) return false
        // Known providers require a minimum local-part length.
        val minLocal = PROVIDER_MIN_LOCAL[value.substringAfter('@').lowercase()] ?: return true
        return local.length >= minLocal
    }

    /** Single best address: direct match first, normalized OCR repair as fallback. */
    fun findEmail(text: String): String =
        listOf(text, normalizeForEmail(text)).firstNotNullOfOrNull { source ->
            EMAIL.findAll(source).map { it.value.trimEnd('.', ',', ';', ':', '-').replace(CORN, "$1com") }
                .firstOrNull(::isValidEmail)?.lowercase()
        }.orEmpty()

    /**
     * This returns every valid match, lowercased and in text order, with duplicates kept.
     */
    private fun findEmailsScan(t: String): List<String> =
        EMAIL.findAll(t).map { it.value.trimEnd('.', ',', ';', ':', '-').replace(CORN, "$1com") }
            .filter(::isValidEmail).map { it.lowercase() }.toList()

    /**
     * Every address, deduplicated. Direct matches come first; normalized-text finds are kept
     * only when neither they nor a direct match is a dot-extension of the other.
     */
    fun findEmails(text: String): List<String> {
        val raw = findEmailsScan(text)
        val repaired = findEmailsScan(normalizeForEmail(text)).filter { extra ->
            raw.none { it.startsWith("$extra.") || extra.startsWith("$it.") }
        }
        // distinct keeps the first occurrence, so direct matches keep their lead.
        return (raw + repaired).distinct()
    }
    fun findPhone(text: String): String = PHONE.findAll(text).map { it.value.trim() }.firstOrNull { isPlausiblePhone(it) }.orEmpty()
    fun findHandle(text: String): String = HANDLE.find(text)?.value.orEmpty()

    fun isPlausiblePhone(value: String): Boolean {
        val digits = value.count { it.isDigit() }
        // The count covers digits only. "(022) 1234" has 7 digits and is rejected.
        if (digits !in 8..15) return false
        if (DATE.matches(value.trim())) return false
        return true
    }

    /**
     * The result is null only when no email, phone or handle is found.
     */
    fun extract(text: String): CreatorRecord? {
        val email = findEmail(text)
        val phone = findPhone(text)
        val handle = findHandle(text)
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        // The name is the first trimmed non-blank line of 2 to 60 characters with no '@' and none
        // of the listed words, or empty if there is none.
        val nameCandidate = lines.firstOrNull { it.length in 2..60 && !it.startsWith("@") && !it.contains("@") && !it.contains("instagram", true) && !it.contains("followers", true) && !it.contains("following", true) }.orEmpty()
        if (email.isBlank() && phone.isBlank() && handle.isBlank()) return null
        // The final argument keeps at most the first 4000 characters of the input.
        return CreatorRecord(
            handle,
            nameCandidate,
            email,
            phone,
            when {
                // The source label is chosen in this order: an email together with the word
                // "email" anywhere in the text (any case), then any email, then a phone, otherwise
                // the handle.
                email.isNotBlank() && text.contains("email", true) -> "Visible contact panel / email"
                email.isNotBlank() -> "Visible bio / screen OCR"
                phone.isNotBlank() -> "Visible contact panel / phone"
                else -> "Visible Instagram profile / handle"
            },
            text.take(4000)
        )
    }
}
