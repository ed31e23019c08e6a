/*
 * Turns a scan outcome and its OCR text into a label and a key=value detail line, or null when
 * there is nothing to report. event tries its cases top to bottom. hints and panelStage summarise
 * the text, and mask, shape and digest stand in for usernames, rows and contacts so no readable
 * text is written out. repeatKey builds a key from the same outcome so that repeats of one event
 * for one profile can be grouped.
 */
package com.sylarel.betaagent

import java.security.MessageDigest

/**
 * Diagnostics for profile detection, built from OCR text the scanner already
 * used and reduced to compact facts such as contact/email hints and where the
 * reader stopped.
 */
object ProfileDiagnostics {
    /** Label and details explaining a profile gate or extraction boundary; null when there is nothing to report. */
    fun event(outcome: ScanOutcome, text: String): Pair<String, String>? {
        // A failed scan never produces an event, whatever its kind.
        if (outcome.processingError) return null
        val platform = "platform=${outcome.platform.label}"
        val best = outcome.lead
        return when {
            // Because this case is tried first, an unreadable username is reported here even when
            // a contact panel is visible.
            outcome.kind == ScanKind.PROFILE_DETECTED && outcome.username.isEmpty() -> Pair(
                "PROFILE_SKIPPED",
                "reason=USERNAME_UNREADABLE sent_to_review=${outcome.contacts.size} $platform ${hints(text)} ${InstagramScreenAnalyzer.headerShape(text)}",
            )
            outcome.kind == ScanKind.PROFILE_DETECTED && best == null && outcome.contactVisible -> Pair(
                "CONTACT_PANEL",
                "user=${mask(outcome.username)} stage=${panelStage(text)} $platform",
            )
            // A detected profile that has a lead matches none of these cases and yields null.
            outcome.kind == ScanKind.PROFILE_DETECTED && best == null -> Pair(
                "PROFILE_SKIPPED",
                "user=${mask(outcome.username)} reason=${outcome.detectionState.name} $platform ${hints(text)}",
            )
            outcome.kind == ScanKind.DATA_EXTRACTED && best != null -> {
                // Counts contacts per lowercased type, so two emails and one phone give
                // "email:2,phone:1".
                val types = best.contacts.groupingBy { it.type.name.lowercase() }.eachCount()
                    .entries.joinToString(",") { "${it.key}:${it.value}" }
                val sources = best.contacts.map { it.source.name }.distinct().joinToString(",")
                // A null save result is reported as PROFILE_NOT_SAVED.
                val result = "PROFILE_${outcome.saveResult?.name ?: "NOT_SAVED"}"
                Pair(
                    result,
                    "user=${if (best.username.isEmpty()) "unreadable partial=yes" else mask(best.username)} contact_popup=${yn(outcome.contactVisible)} contacts=$types sources=$sources needs_review=${best.contacts.count { it.needsReview }} sent_to_review=${best.review.size}${if (best.review.isEmpty()) "" else " review_reason=${best.reviewReason}"} identity=${if (best.username.isEmpty()) "UNVERIFIED" else if (outcome.identityFromStats) "STATS_MATCH" else "HEADER"}${if (outcome.savedCreatorId > 0) " creator=#${outcome.savedCreatorId}" else ""}${if (outcome.saveResult == SaveStatus.SKIPPED) " skip_reason=\"${outcome.saveStatus.take(80)}\"" else ""} $platform",
                )
            }
            outcome.kind == ScanKind.CONTACT_WITHOUT_PROFILE -> Pair(
                "CONTACT_UNLINKED",
                "reason=${outcome.unattributedReason.ifEmpty { "NO_ACTIVE_PROFILE" }} sent_to_review=${yn(outcome.contacts.isNotEmpty())} contact_popup=${yn(outcome.contactVisible)} extracted_email=${yn(outcome.email.isNotEmpty())} extracted_phone=${yn(outcome.phone.isNotEmpty())} $platform ${hints(text)}",
            )
            outcome.kind == ScanKind.INSTAGRAM_DETECTED && outcome.contactVisible -> Pair(
                "CONTACT_PANEL",
                "user=active_profile stage=${panelStage(text)} $platform",
            )
            else -> null
        }
    }

    /** Key for grouping repeated events by profile, or by a fingerprint of the first contact when no username was read. */
    fun repeatKey(outcome: ScanOutcome, kind: String, message: String): String {
        // Takes the lead's username, or the outcome's when there is no lead. If that is empty, it
        // uses a digest of the lead's first normalized contact. With no contact the owner is
        // empty, giving "kind||message".
        val owner = (outcome.lead?.username ?: outcome.username)
            .ifEmpty { outcome.lead?.contacts?.firstOrNull()?.normalized?.let(::digest).orEmpty() }
        return "$kind|${owner.lowercase()}|$message"
    }

    /**
     * Keeps two characters at each end, so "abcdefg" becomes "ab***fg". Names of four characters
     * or fewer become just "***".
     */
    fun mask(username: String): String = if (username.length <= 4) "***" else "${username.take(2)}***${username.takeLast(2)}"

    /** Classify what the panel reader saw without storing visible text. */
    fun panelStage(text: String): String {
        // Blank lines are dropped first, so the sheet start index refers to this filtered list.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val start = InstagramScreenAnalyzer.contactSheetStart(lines)
        // A negative start means no contact sheet was found, and only the shapes of the first
        // eight lines are reported.
        if (start < 0) return "PANEL_NOT_DETECTED panel_shape=${lines.take(8).joinToString("|", transform = ::shape)}"
        // Bare labels such as "Email" or "Call" are skipped so they don't count as contact text.
        val after = lines.drop(start + 1).filter { !it.matches(SHEET_LABEL) }
        return when {
            after.isEmpty() -> "OCR_NO_RELEVANT_TEXT"
            // Email-like rows are checked before digit-heavy ones, so a row with both reports an
            // email failure.
            after.any { "@" in it || PROVIDER.containsMatchIn(it) } ->
                "EMAIL_EXTRACTION_FAILED email_shape=${after.filter { "@" in it || PROVIDER.containsMatchIn(it) }.take(2).joinToString("|", transform = ::shape)}"
            // Seven or more digits in one row counts as an unparsed phone number.
            after.any { row -> row.count { it.isDigit() } >= 7 } -> "PHONE_EXTRACTION_FAILED"
            else -> "NO_USABLE_CONTACT"
        }
    }

    /** Preserve separators/domain structure while replacing private characters. */
    fun shape(row: String): String = row.take(48).map {
        // Rows are cut to 48 characters first. For example, "Jo.1@x!" gives "aa.9@a?".
        when {
            it.isLetter() -> 'a'
            it.isDigit() -> '9'
            it in "@._-+ " -> it
            else -> '?'
        }
    }.joinToString("")

    fun hints(text: String): String {
        val rows = text.lines().map { it.trim().lowercase() }
        // Runs the extractor over the whole text as bio text, only to learn whether an email came
        // back flagged for review.
        val contacts = ContactExtractor.extract(text, ContactSource.BIO)
        val damagedEmail = contacts.any { it.type == ContactType.EMAIL && it.needsReview }
        val buttons = InstagramScreenAnalyzer.contactButtons(rows)
        // A row counts as truncated when it ends in "more" and holds an ellipsis, as in "...
        // more".
        return "email_like_text=${yn(EMAIL_AT.containsMatchIn(text))} space_before_at=${yn(SPACED_AT.containsMatchIn(text))} damaged_email=${yn(damagedEmail)} email_or_contact_button=${yn("email" in buttons || "contact" in buttons)} call_button=${yn("call" in buttons)} bio_truncated=${yn(rows.any { it.endsWith("more") && ("…" in it || "..." in it) })}"
    }

    /** Hex of the first 12 bytes of the value's SHA-256. */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).take(12).joinToString("") { "%02x".format(it) }

    private fun yn(value: Boolean) = if (value) "yes" else "no"
    /**
     * Needs only one allowed character on each side of the @, so partial addresses also match.
     */
    private val EMAIL_AT = Regex("[A-Za-z0-9._%+-]@[A-Za-z0-9-]")
    /**
     * Matches an address with whitespace before the @, such as "name @ mail . com".
     */
    private val SPACED_AT = Regex("[A-Za-z0-9._%+-]\\s+@\\s*[A-Za-z0-9-]+\\s*\\.\\s*[A-Za-z]{2,}")
    private val SHEET_LABEL = Regex("(?i)^(e-?mail|call|text|phone)$")
    private val PROVIDER = Regex("(?i)(gmail|yahoo|outlook|hotmail|icloud|rediffmail)")
}
