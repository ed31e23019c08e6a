/*
 * Turns one screen's OCR text into profile facts using only regexes. analyze is loose: any two
 * stat labels mark a profile, header then picks the handle and name, and ContactExtractor pulls
 * contacts from the whole text. isProfile, statsSignature and followerCount are strict and need a
 * full stats row found by stats. isChromeLine filters status-bar, icon and tab lines for both
 * header and headerShape.
 */
package com.sylarel.betaagent

/**
 * Reads Instagram screens from OCR text in reading order, one trimmed line per recognised line.
 *
 * A profile shows its handle at the top, then the display name, the stats row ("12 posts
 * 56.7K followers 300 following", or the three counts on one row and the three labels on the
 * next), the bio and buttons such as Follow / Message / Email / Call / Contact. The Contact
 * button opens a sheet listing Email / Call / Text / WhatsApp rows.
 */
object InstagramScreenAnalyzer : PlatformAdapter {
    // A count as Instagram prints it: 1,234 / 56.7K / 1.2M.
    private const val COUNT = "\\d[\\d,.]*[KkMmBb]?"
    /**
     * The digits and an optional unit letter, matched against the whole trimmed line in parseCount
     * and header.
     */
    private val COUNT_LINE = Regex("(\\d[\\d,.]*)([KkMmBb]?)")
    // Each count before its label, or the three counts followed by the three labels.
    private val STATS_INLINE =
        Regex("(?i)(?<![\\w.,])($COUNT)\\s+posts?\\s+($COUNT)\\s+followers?\\s+($COUNT)\\s+following\\b")
    private val STATS_ROWS =
        Regex("(?i)(?<![\\w.,])($COUNT)\\s+($COUNT)\\s+($COUNT)\\s+posts?\\s+followers?\\s+following\\b")
    private val STAT_LABEL = Regex("(?i)\\b(post|follower|following)s?\\b")
    // Instagram handles are shown lowercase, so a capitalised name never reads as one.
    private val HANDLE = Regex("@?(?=[a-z0-9._]*[a-z])[a-z0-9._]{1,30}")
    private val SHEET_ROW = Regex("(?i)e-?mail|call|text|phone|whatsapp")
    // Clock, AM/PM, battery level, network type, or icons read as symbols.
    private val STATUS_TOKEN =
        Regex("(?i)\\d{1,2}[:.]\\d{2}|[ap]m|\\d{1,3}%|vo|(vo)?lte\\+?|[2-5]g\\+?|h\\+|wi-?fi|[^\\p{L}\\p{N}]+")
    private val TAB_LABELS = setOf("home", "search", "explore", "reels", "profile")
    private val PROFILE_BUTTONS = setOf("follow", "following", "message")
    private val CONTACT_BUTTONS = setOf("email", "call", "contact")
    /**
     * A handle or name that equals one of these words is skipped in header.
     */
    private val UI_WORDS = PROFILE_BUTTONS + CONTACT_BUTTONS + setOf("posts", "followers", "text", "more", "cancel")
    private val MARKERS = listOf(
        "instagram", "reels", "your story", "suggested for you", "liked by", "followers",
        "add a comment", "view all comments", "sponsored", "message...",
    )

    fun analyze(text: String): ScreenAnalysis {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Loose: two of the three stat labels, even when the counts are unreadable.
        val profile = STAT_LABEL.findAll(text).map { it.groupValues[1].lowercase() }.toSet().size >= 2
        val header = if (profile) header(text, lines) else ProfileHeader("", "", false)
        // Contacts are taken from the whole screen text: the first email, and the first non-email
        // contact as the phone.
        val contacts = ContactExtractor.extract(text, ContactSource.BIO)
        return ScreenAnalysis(
            instagramLikely = profile || isPlatformScreen(text.lowercase()),
            profileLikely = profile,
            contactPanelLikely = contactSheetStart(lines) >= 0,
            username = header.username,
            displayName = header.displayName,
            displayNameConfident = header.nameConfident,
            email = contacts.firstOrNull { it.type == ContactType.EMAIL }?.normalized.orEmpty(),
            phone = contacts.firstOrNull { it.type != ContactType.EMAIL }?.normalized.orEmpty(),
        )
    }

    /** Strict: only a readable stats row confirms a profile. */
    override fun isProfile(lines: List<String>, lower: String): Boolean = stats(lines) != null

    override fun isPlatformScreen(lower: String): Boolean = MARKERS.any { it in lower }

    /**
     * The handle is the first handle-shaped line among the first three non-chrome lines; the
     * name is the next line that is not part of the stats row or a button. Nothing is invented:
     * no such line gives an empty username.
     */
    override fun header(text: String, lines: List<String>): ProfileHeader {
        val top = lines.map { it.trim() }.filter { it.isNotEmpty() && !isChromeLine(it) }
        // Only the first three non-chrome lines are tried, and a leading "@" is allowed and later
        // removed.
        val at = top.take(3).indexOfFirst { HANDLE.matches(it) && it.removePrefix("@") !in UI_WORDS }
        if (at < 0) return ProfileHeader("", "", false)
        // The name is the first later line that is not a bare count, contains no stat label and is
        // not a UI word.
        val name = top.drop(at + 1).firstOrNull {
            !COUNT_LINE.matches(it) && !STAT_LABEL.containsMatchIn(it) && it.lowercase() !in UI_WORDS
        }.orEmpty()
        // The name is marked confident only if it is non-empty and DisplayNames accepts it.
        return ProfileHeader(top[at].removePrefix("@"), name, name.isNotEmpty() && DisplayNames.plausible(name))
    }

    /** Index of the first row of an open contact sheet, or -1. */
    fun contactSheetStart(lines: List<String>): Int = lines.indices.firstOrNull { i ->
        // Two sheet rows within four lines make a sheet. A row right after Follow/Message is a
        // profile button (a profile may show both Email and Call), not the sheet.
        SHEET_ROW.matches(lines[i].trim()) &&
            lines.getOrNull(i - 1)?.trim()?.lowercase() !in PROFILE_BUTTONS &&
            lines.subList(i + 1, minOf(lines.size, i + 4)).any { SHEET_ROW.matches(it.trim()) }
    } ?: -1

    /** Posts, followers and following counts as read, e.g. "12|56.7K|300"; empty without a stats row. */
    fun statsSignature(lines: List<String>): String = stats(lines)?.joinToString("|")?.uppercase().orEmpty()

    /** The follower count as shown, e.g. "56.7K"; empty without a stats row. */
    fun followerCount(lines: List<String>): String = stats(lines)?.get(1).orEmpty()

    /** "1,234" gives 1234, "56.7K" 56700, "1.2M" 1200000; 0 when unreadable. */
    fun parseCount(text: String): Long {
        val (digits, unit) = COUNT_LINE.matchEntire(text.trim())?.destructured ?: return 0
        // Without a unit, commas and dots are thousands separators.
        if (unit.isEmpty()) return digits.filter(Char::isDigit).toLongOrNull() ?: 0
        // Any unit other than K or M is B.
        val scale = when (unit.uppercase()) {
            "K" -> 1e3
            "M" -> 1e6
            else -> 1e9
        }
        // With a unit, a comma is read as a decimal point: "56,7K" gives 56700, while "1,234.5K"
        // does not parse and gives 0.
        return Math.round((digits.replace(',', '.').toDoubleOrNull() ?: return 0) * scale)
    }

    /** Contact buttons on screen, lowercase in screen order, e.g. ["email", "call"]. */
    fun contactButtons(lines: List<String>): List<String> =
        lines.map { it.trim().lowercase() }.filter { it in CONTACT_BUTTONS }.distinct()

    /** Status bar (clock, battery, network), icon-only lines and bottom tab labels. */
    fun isChromeLine(line: String): Boolean {
        val l = line.trim().lowercase()
        // Every token must be status-bar text; for example, "9:41 4G 87%" is chrome, while an
        // empty line is not, since "" matches no token.
        return l in TAB_LABELS || l.split(Regex("\\s+")).all { STATUS_TOKEN.matches(it) }
    }

    /** Shapes of the first three non-chrome lines, so diagnostics carry no visible text. */
    fun headerShape(text: String): String = "header_shape=" + text.lines().map { it.trim() }
        .filter { it.isNotEmpty() && !isChromeLine(it) }.take(3)
        .joinToString("|", transform = ProfileDiagnostics::shape)

    private fun stats(lines: List<String>): List<String>? {
        val text = lines.joinToString("\n")
        // The inline form is tried first; drop(1) removes the whole match, leaving the posts,
        // followers and following counts.
        return (STATS_INLINE.find(text) ?: STATS_ROWS.find(text))?.groupValues?.drop(1)
    }
}
