package com.sylarel.betaagent

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

object ContactExtractor {

    // Default parsing region for numbers written without a country code.
    const val DEFAULT_REGION = "IN"

    private val phoneUtil: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }

    private val PHONE = Regex("""(?<![\d+])\+?\d[\d ()-]{6,18}\d(?!\d)""")
    private val PHONE_LABEL = Regex("""(?i)\b(phone|ph|call|mobile|mob|tel|contact|whats\s?app|wa|business|text|sms)\b|[\uD83D\uDCDE\u260E\uD83D\uDCF1]""")
    // A WhatsApp-specific label; generic contact labels must classify as phone.
    private val WHATSAPP_LABEL = Regex("""(?i)\b(whats\s?app|wa)\b""")
    private val WA_ME = Regex("""(?i)\bwa\.me/(\+?\d+)""")

    // A known provider address whose @ was read as another glyph.
    internal val AT_MISREAD = Regex("""(?i)^([a-z0-9][a-z0-9._%+-]*?)[6GBSQ©®&]((?:gmail|googlemail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail)\.(?:com|co\.in|in))$""")
    private val EMAIL_LIKE = Regex("""(?i)[a-z0-9._%+-]+@[a-z0-9.-]+""")

    // Text cut off by the UI: an ellipsis or "more" right after a match.
    private val TRUNCATED_AFTER = Regex("""(?i)\.*\s*(…|more\b)""")
    private val COMPOSE_TO = Regex("""(?i)^to\b\s*:?\s*(.*)""")
    private val SPACED_AT = Regex("""(?i)([a-z0-9][a-z0-9._%+-]*) *@ *([a-z0-9-]+(?: *\. *[a-z0-9-]+)*? *\. *(?:${RecordExtractor.EMAIL_TLDS}))\b""")

    // A labeled value that continues on the next line.
    private val WRAPPED_VALUE =
        Regex("""(?i)\b(?:e-?mail|mail|collabs?|business|contact|bookings?|enquir(?:y|ies)|inquir(?:y|ies)|pr)\s*[:\-–➜→]\s*([a-z0-9][a-z0-9._%+-]*)$""")
    private val BARE_LOCAL = Regex("""(?i)[a-z0-9][a-z0-9._%+-]*""")
    private val LINE_DECORATION = Regex("""[^\p{L}\p{N}]*""")
    private val DOMAIN_SUFFIX = Regex("""(?i)\.(?:${RecordExtractor.EMAIL_TLDS})\b""")
    // A row that is only an e-mail label.
    private val EMAIL_LABEL = Regex("""(?i)^e-?mail$""")
    private val GLUED_WORD_LOCAL = Regex("""(?i)^[a-z](collab|contact|work|business|dm|mail|email|hello|booking)[a-z0-9._%+-]*$""")

    private val LABEL_SPLIT = Regex("""(?i)[a-z0-9._%+\- ]+@[a-z0-9.\- ]+""")

    // Common words that are never the local part of a real address.
    internal val NOT_A_LOCAL_PART = setOf(
        "with", "me", "us", "at", "dm", "on", "to", "mail",
        "email", "e-mail", "contact", "reach", "for", "via", "and", "or", "follow", "following",
        "message", "thanks", "thank", "collab", "collabs", "feat", "ft", "by", "tag", "ping", "visit", "see",
    )

    fun extract(
        text: String,
        source: ContactSource,
        region: String = DEFAULT_REGION,
    ): List<ContactCandidate> {
        // Glued runs are removed before reading; an e-mail whose local part starts one of those
        // runs may straddle a boundary, so it is kept but flagged for review.
        if (OcrGlyphs.GLUED_MARK !in text) return extractRead(text, source, region)
        val boundaries = Regex("${OcrGlyphs.GLUED_MARK}([A-Za-z0-9._%+-]+)").findAll(text).map { it.groupValues[1].lowercase() }.toList()
        val cleaned = text.replace(OcrGlyphs.GLUED_MARK.toString(), "")
        return extractRead(cleaned, source, region).map { c ->
            if (c.type == ContactType.EMAIL && boundaries.any { it.startsWith(c.normalized.substringBefore('@')) })
                c.copy(confidence = minOf(c.confidence, 0.5), needsReview = true, glyphDropped = true)
            else c
        }
    }

    private fun extractRead(text: String, source: ContactSource, region: String): List<ContactCandidate> {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val primary = (emails(text, source) + phones(lines, source, region))
            .distinctBy { it.type to it.normalized }
        if (source == ContactSource.CONTACT_DIALOG) {
            // When the main pass found no e-mail in a contact dialog, try repairing misread @ signs.
            if (primary.none { it.type == ContactType.EMAIL }) {
                return (primary + dialogAtRepairs(lines, setOf())).distinctBy { it.type to it.normalized }
            }
            return primary
        }
        if (source != ContactSource.BIO) return primary
        // Dense captures drop line breaks, so they need token-based rescues on top of the
        // line-based pass above.
        val known = primary.flatMap { listOf(it.normalized, it.display.lowercase()) }.toSet()
        val wrapTails = wraps(text.lines().map { it.trim() })
            .mapNotNull { wrap -> wrap.tail?.takeIf { RecordExtractor.isValidEmail(wrap.token + it) } }.toSet()
        val rescue = DenseBioContactRescue.extract(text, region)
            .filter { it.normalized !in known && it.normalized !in wrapTails }
        val multiAt = bioAtMisreads(text, known)
        return (primary + rescue + multiAt).distinctBy { it.type to it.normalized }
    }

    fun emails(text: String, source: ContactSource): List<ContactCandidate> {
        val clean = RecordExtractor.findEmails(text)
        val out = mutableListOf<ContactCandidate>()

        clean.forEach { email ->
            val local = email.substringBefore('@')
            val display = Regex("(?<![A-Za-z0-9._%+-])" + Regex.escape(local) + "(?=\\s*@)", RegexOption.IGNORE_CASE)
                .find(text)?.value ?: local
            // An ambiguous I/l read, a short or digit-only local part, or a word glued to the
            // local part is kept but flagged for review with the text's own spelling.
            if (!ambiguousIl("$display@") && !isEmailTail(email) &&
                !GLUED_WORD_LOCAL.matches(email.substringBefore('@'))
            )
                out.add(ContactCandidate(ContactType.EMAIL, email, email, source, 0.9, false))
            else
                out.add(ContactCandidate(ContactType.EMAIL, email, "$display@${email.substringAfter('@')}", source, 0.5, true))
        }

        // Address-like text the strict finder rejected; matches cut off by the UI are skipped.
        EMAIL_LIKE.findAll(text)
            .filterNot { it.value.endsWith("..") || TRUNCATED_AFTER.matchesAt(text, it.range.last + 1) }
            .map { it.value.trimEnd('.', ',', ';', ':', '-') }
            .filter { it.substringAfter('@').contains('.') }
            .filter { !RecordExtractor.isValidEmail(it) && it.substringAfter('@').any(Char::isLetter) }
            .filter { raw ->
                // Skip a raw match that is the start of an address already found.
                clean.none { c -> c.startsWith(raw.lowercase()) }
            }
            // Offered with low confidence, for review.
            .forEach { raw ->
                out.add(
                    ContactCandidate(
                        ContactType.EMAIL,
                        raw.lowercase(),
                        raw,
                        source,
                        confidence = 0.4,
                        needsReview = true,
                    ),
                )
            }

        // An address on the row under an e-mail label; it replaces shorter candidates it ends with.
        val labelLines = text.lines().map { it.trim() }
        labelLines.zipWithNext().filter { (label, value) ->
            EMAIL_LABEL.matches(label) && value.contains('@') && LABEL_SPLIT.matches(value)
        }
            .filter { (_, value) ->
                value.substringBefore('@').split(' ').none { it in NOT_A_LOCAL_PART }
            }
            .map { (_, value) -> value.filterNot(Char::isWhitespace) }
            .filter { RecordExtractor.isValidEmail(it) }
            .forEach { value ->
                val norm = value.lowercase()
                out.removeAll { norm.endsWith(it.normalized) && norm != it.normalized }
                out.add(ContactCandidate(ContactType.EMAIL, norm, value, source, confidence = 0.6, needsReview = true))
            }

        // An e-mail label over a row with no @: repair an @ misread as another glyph.
        labelLines.zipWithNext()
            .filter { (label, value) -> EMAIL_LABEL.matches(label) && !value.contains('@') }
            .mapNotNull { (_, value) ->
                AT_MISREAD.matchEntire(value.filterNot(Char::isWhitespace))
                    ?.let { m -> "${m.groupValues[1]}@${m.groupValues[2]}" }
            }
            .filter { RecordExtractor.isValidEmail(it) && clean.none { c -> c == it.lowercase() } }
            .forEach { value ->
                out.add(ContactCandidate(ContactType.EMAIL, value.lowercase(), value, source, confidence = 0.5, needsReview = true))
            }

        // Spaced-@ matches whose local part is not a common word.
        SPACED_AT.findAll(text)
            .filter { it.groupValues[1].lowercase() !in NOT_A_LOCAL_PART }
            .map { "${it.groupValues[1]}@${it.groupValues[2].filterNot(Char::isWhitespace)}" }
            .filter { RecordExtractor.isValidEmail(it) && clean.none { c -> c == it.lowercase() } }
            .forEach { value ->
                out.add(ContactCandidate(ContactType.EMAIL, value.lowercase(), value, source, 0.6, true))
            }

        // PAREN_AT matches over the normalized text, offered for review when not already found.
        PAREN_AT.findAll(RecordExtractor.normalizeForEmail(text))
            .map { "${it.groupValues[1]}@${it.groupValues[2]}" }
            .filter { RecordExtractor.isValidEmail(it) && out.none { c -> c.normalized == it.lowercase() } }
            .forEach { value ->
                out.add(ContactCandidate(ContactType.EMAIL, value.lowercase(), value, source, confidence = 0.6, needsReview = true))
            }

        wraps(labelLines).forEach { wrap ->
            val tail = wrap.tail
            if (tail == null) {
                // No separate tail: the token and head together may already be a complete address.
                val head = (wrap.token + wrap.head).trimEnd('.', ',')
                if (RecordExtractor.isValidEmail(head) && clean.none { it == head.lowercase() })
                    out.add(ContactCandidate(ContactType.EMAIL, head.lowercase(), head, source, confidence = 0.5, needsReview = true))
                return@forEach
            }
            val joined = wrap.token + tail
            if (RecordExtractor.isValidEmail(joined)) {
                out.removeAll { it.normalized == tail }
                out.add(ContactCandidate(ContactType.EMAIL, joined.lowercase(), joined, source, confidence = 0.5, needsReview = true))
            } else {
                // The tail alone may be only a fragment, so it must not stay trusted.
                out.replaceAll { if (it.normalized == tail && !it.needsReview) it.copy(confidence = 0.5, needsReview = true) else it }
            }
        }

        return out.map { c ->
            when (val fixed = providerMisread(c.normalized)) {
                null -> c
                else -> c.copy(normalized = fixed, confidence = minOf(c.confidence, 0.5), needsReview = true)
            }
        }.distinctBy { it.normalized }
    }

    private val DIALOG_AT_MISREAD = Regex("""(?i)^[a-z0-9][a-z0-9._%+-]*?((?:gmail|googlemail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail)\.(?:com|co\.in|in))$""")
    private val DIALOG_LOCAL = Regex("""(?i)[a-z0-9][a-z0-9._%+-]*""")
    private val DIALOG_DOMAIN = Regex("""(?i)^((?:gmail|googlemail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail)\.(?:com|co\.in|in))$""")
    private val DIALOG_LEADING_JUNK = Regex("""(?i)^[6GBSQ©®&](?=(?:gmail|googlemail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail)\.)""")
    // An @ misread as ©, ® or & with a space before it.
    private val SPACED_AT_SYMBOL = Regex("""(?i)([a-z0-9])\s+([©®&])\s*((?:gmail|googlemail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail)\.(?:com|co\.in|in))\b""")
    private val BULLET_PREFIX = Regex("""^[^\p{L}\p{N}]+""")
    private val EMAIL_CONTEXT = Regex("""(?i)\b(e-?mail|mail|business|collabs?|collaborations?|contact|enquir\w*|inquir\w*|bookings?|dm|reach)\b|[✉📧📩💌]""")
    // Lines that talk about a website rather than an e-mail.
    private val WEBSITE_CONTEXT = Regex("""(?i)\b(website|web|site|link|shop|store)\b""")
    private val PAREN_AT = Regex("""(?i)([a-z0-9][a-z0-9._%+-]*)\s*[(\[{]\s*(?:at|@)\s*[)\]}]\s*([a-z0-9-]+(?:\.[a-z0-9-]+)+)""")
    private val MAIL_PROVIDERS = setOf("gmail", "googlemail", "yahoo", "outlook", "hotmail", "icloud", "rediffmail", "protonmail")

    // Rebuilds provider addresses whose @ was misread or split off in contact-dialog text;
    // the results are offered for review only.
    private fun dialogAtRepairs(lines: List<String>, known: Set<String>): List<ContactCandidate> = lines.asSequence().flatMap { line ->
        val tokens = line.split(Regex("""\s+""")).map { it.replace(BULLET_PREFIX, "") }.filter { it.isNotEmpty() && '@' !in it }
        sequence {
            // A single token with the @ misread inside it.
            tokens.forEach { token ->
                DIALOG_AT_MISREAD.matchEntire(token)?.let { yield(token.dropLast(it.groupValues[1].length) + '@' + it.groupValues[1]) }
            }
            // A local part followed by a provider domain in the next token.
            tokens.zipWithNext().forEach { (local, tail) ->
                val stripped = tail.replace(DIALOG_LEADING_JUNK, "")
                DIALOG_DOMAIN.matchEntire(stripped)
                    ?.takeIf { local.matches(DIALOG_LOCAL) }
                    ?.let { yield("$local@${it.groupValues[1]}") }
            }
        }
    }
        .filter { RecordExtractor.isValidEmail(it) && it.lowercase() !in known }
        .map { ContactCandidate(ContactType.EMAIL, it.lowercase(), it, ContactSource.CONTACT_DIALOG, 0.5, true) }
        .toList()

    // Repairs misread @ signs in bio lines that stand alone or sit near e-mail wording,
    // then offers the results for review.
    private fun bioAtMisreads(text: String, known: Set<String>): List<ContactCandidate> {
        val lines = text.lines().map { line -> SPACED_AT_SYMBOL.replace(line, "\$1\$2\$3") }
        return lines.indices.asSequence()
            // Lines about a website are skipped.
            .filter { WEBSITE_CONTEXT.containsMatchIn(lines[it]).not() &&
                (standalone(lines[it]) || EMAIL_CONTEXT.containsMatchIn("${lines[it]}\n${lines.getOrElse(it - 1) { "" }}")) }
            .flatMap { Regex("""\s+""").split(lines[it]).asSequence() }
            .map { it.trim('.', ',', ';', ':', '(', ')').replace(BULLET_PREFIX, "") }
            .filter { '@' !in it && '/' !in it && !it.lowercase().startsWith("www") }
            .mapNotNull { AT_MISREAD.matchEntire(it)?.let { m -> "${m.groupValues[1]}@${m.groupValues[2]}" } }
            .filter { RecordExtractor.isValidEmail(it) && it.lowercase() !in known }
            .map { ContactCandidate(ContactType.EMAIL, it.lowercase(), it, ContactSource.BIO, 0.5, true) }
            .toList()
    }

    private fun standalone(line: String): Boolean =
        Regex("""\s+""").split(line).count { it.count(Char::isLetterOrDigit) > 1 } == 1

    // Corrects 0/1 misreads in a known mail provider's name; null when there is nothing to fix.
    internal fun providerMisread(email: String): String? {
        val domain = email.substringAfter('@')
        val provider = domain.substringBefore('.')
        if (provider.none { it == '0' || it == '1' }) return null
        val fixed = provider.replace('0', 'o').replace('1', 'l')
        return if (fixed in MAIL_PROVIDERS) "${email.substringBefore('@')}@$fixed${domain.removePrefix(provider)}" else null
    }

    // An interior capital I with no other capitals is likely a misread lowercase l.
    internal fun ambiguousIl(display: String): Boolean {
        // A leading I is never the tell ("Isha"); the interior is.
        val local = display.substringBefore('@')
        return local.length > 1 && 'I' in local.substring(1) && local.substring(1).none { it.isUpperCase() && it != 'I' }
    }

    // A short local part, or one made only of digits, dots and underscores, may be the tail of
    // a wrapped address.
    internal fun isEmailTail(value: String): Boolean {
        val local = value.substringBefore('@')
        return local.length <= 3 || local.all { it.isDigit() || it == '.' || it == '_' }
    }

    private class Wrap(val token: String, val head: String, val tail: String?)

    private fun wraps(lines: List<String>): List<Wrap> = lines.zipWithNext().mapNotNull { (label, value) ->
        // The e-mail must open the value, with only decoration ahead of it.
        val fullEmail = RecordExtractor.findEmails(value).firstOrNull { candidate ->
            if (!isEmailTail(candidate)) return@firstOrNull false
            val flat = RecordExtractor.normalizeForEmail(value)
            val at = flat.indexOf(candidate, ignoreCase = true)
            at >= 0 && flat.substring(0, at).matches(LINE_DECORATION)
        }
        // A labeled fragment, or else the last word of the line above a complete tail.
        val labeled = WRAPPED_VALUE.find(label)?.groupValues?.get(1)
        val token = labeled ?: (fullEmail?.let {
            Regex("""\s+""").split(label.trim()).lastOrNull()?.takeIf { last ->
                BARE_LOCAL.matches(last)
                    && !last.contains('@')
                    && !last.contains("://")
                    && !last.startsWith("www", true)
                    && !DOMAIN_SUFFIX.containsMatchIn(last)
            }
        } ?: return@mapNotNull null)
        if (token.lowercase() in NOT_A_LOCAL_PART) return@mapNotNull null
        // A token without digits or separators must be all lowercase.
        if (token.none { it in "._%+-" || it.isDigit() } && !token.all { it.isLowerCase() }) return@mapNotNull null
        if (labeled == null && fullEmail != null) return@mapNotNull Wrap(token, fullEmail, fullEmail)
        val head = value.split(' ').first()
        if (head.startsWith("@")) return@mapNotNull Wrap(token, head, null)
        // The head must already be the local part of a complete address on the same line.
        val email = RecordExtractor.findEmails(value).firstOrNull {
            head.lowercase().startsWith("${it.substringBefore('@')}@")
        } ?: return@mapNotNull null
        Wrap(token, head, email)
    }

    fun phones(lines: List<String>, source: ContactSource, region: String = DEFAULT_REGION): List<ContactCandidate> {
        val out = mutableListOf<ContactCandidate>()
        lines.forEachIndexed { i, line ->
            // Include the previous line: the label is often on the line above the number.
            val near = listOfNotNull(lines.getOrNull(i - 1), line).joinToString(" ")
            WA_ME.findAll(line).forEach { wa ->
                normalizePhone(wa.groupValues[1], region)?.let {
                    out.add(ContactCandidate(ContactType.WHATSAPP, it, wa.groupValues[1], source, 0.9, false))
                }
            }
            // BIO: a bare number is a huge false-positive class (timestamps, sizes, specs), so it's
            // only a phone when a nearby label confirms it. Other surfaces keep the bare-number behavior.
            val accept = source != ContactSource.BIO || PHONE_LABEL.containsMatchIn(near)
            if (!accept) return@forEachIndexed
            // Strip WA_ME matches so the WhatsApp label only types numbers outside those links.
            PHONE.findAll(line.replace(WA_ME, "")).forEach { match ->
                val value = normalizePhone(match.value, region) ?: return@forEach
                val type = if (WHATSAPP_LABEL.containsMatchIn(near)) ContactType.WHATSAPP else ContactType.PHONE
                out.add(ContactCandidate(type, value, match.value.trim(), source, 0.8, false))
            }
        }
        return out
    }

    // E.164 form of a valid number, or null. A "(0)" trunk prefix is dropped before parsing.
    fun normalizePhone(value: String, region: String = DEFAULT_REGION): String? {
        return try {
            val candidate = phoneUtil.parse(value.replace("(0)", ""), region)
            if (phoneUtil.isValidNumber(candidate)) phoneUtil.format(candidate, PhoneNumberUtil.PhoneNumberFormat.E164) else null
        } catch (e: NumberParseException) {
            null
        }
    }

    // A compose screen shows both a "To" row and a "Subject" row.
    fun isComposeScreen(lines: List<String>): Boolean =
        lines.map { it.lowercase() }.let { ll -> ll.any { it.startsWith("subject") } && ll.any { COMPOSE_TO.matches(it) } }

    // Recipient addresses of a compose screen: the value after "To" on the same row, or on the
    // next row when that is blank. Empty when no compose screen is shown or the value is the subject.
    fun composeRecipient(lines: List<String>): List<ContactCandidate> {
        val lower = lines.map { it.lowercase() }
        if (lower.none { it.startsWith("subject") } || lower.none { COMPOSE_TO.matches(it) }) return emptyList()
        val toIndex = lines.indexOfFirst { COMPOSE_TO.matches(it) }
        val to = COMPOSE_TO.find(lines[toIndex])!!
        val value = to.groupValues[1].ifBlank { lines.getOrNull(toIndex + 1).orEmpty() }
        return if (value.lowercase().startsWith("subject")) emptyList() else emails(value, ContactSource.EMAIL_BUTTON)
    }

    // Recipient addresses of a mail view: the "To" value on its row or on the next one.
    fun mailRecipient(lines: List<String>): List<ContactCandidate> {
        val toIndex = lines.indexOfFirst { COMPOSE_TO.matches(it) }
        if (toIndex < 0) return emptyList()
        val to = COMPOSE_TO.find(lines[toIndex])!!
        val value = to.groupValues[1].ifBlank { lines.getOrNull(toIndex + 1).orEmpty() }
        return if (value.lowercase().startsWith("subject")) emptyList() else emails(value, ContactSource.EMAIL_BUTTON)
    }
}
