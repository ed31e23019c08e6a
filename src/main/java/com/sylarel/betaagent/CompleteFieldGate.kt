package com.sylarel.betaagent

/**
 * Keeps incomplete or unconfirmed contacts out of the saved leads.
 *
 * Phases per lead:
 * - **Complete**: contacts that fail [complete] are dropped. Emails need a
 *   valid address with a dotted domain and a TLD of 2..24 characters;
 *   phones need 8..15 digits and a form [ContactExtractor.normalizePhone]
 *   can represent.
 * - **Edge validation**: a contact that appears on one of the caption's
 *   opening partial lines is capped at 0.5 confidence and marked
 *   needsReview.
 * - **Vetting**: a risky contact the [alreadyVerified] verdict accepts
 *   commits on its first sighting.
 * - **Confirmation**: other risky contacts commit only after being seen
 *   twice within [windowMs], at least [minSpacingMs] apart. Until then
 *   they are kept pending and returned marked needsReview.
 * - **Promotion**: [confirmSecondPass] releases pending contacts that read
 *   exactly in a second-pass crop.
 *
 * The gate tracks one lead at a time, identified by platform and
 * username; leads without a username pass through unchanged.
 */
class CompleteFieldGate(
    private val minSpacingMs: Long = 180,
    private val windowMs: Long = 10_000,
    /**
     * Verdict for a (lead, contact) pair: when true, a risky contact
     * commits on its first sighting. A throwing verdict counts as false.
     */
    private val alreadyVerified: (LeadCandidate, ContactCandidate) -> Boolean = { _, _ -> false },
) {
    data class Result(
        val lead: LeadCandidate,
        val pending: Int,
        /** contacts held for review because they appear on a caption edge line */
        val edge: Int,
    )

    /** sightings of one value on the current lead's screens */
    private data class Seen(val lastAt: Long, val count: Int)
    private val seen = HashMap<String, Seen>()

    /** values awaiting a confirming frame */
    private val pendingValues = LinkedHashMap<String, ContactCandidate>()

    /** identity of the lead the gate currently tracks */
    private var owner: String? = null

    /** Clears all tracked state. */
    @Synchronized
    fun reset() {
        seen.clear()
        pendingValues.clear()
        owner = null
    }

    private fun identity(lead: LeadCandidate) =
        "${lead.platform.name}:${lead.platform.normalizeUsername(lead.username)}"

    // Two contacts with the same type and case-folded value share one key, so the later one
    // replaces the earlier pending entry.
    private fun key(c: ContactCandidate) =
        "${c.type.name}:${c.normalized.lowercase()}"

    /**
     * Promotion: pending candidates of the current lead that read exactly
     * in the second-pass crop are returned as the contacts of [lead].
     */
    @Synchronized
    fun confirmSecondPass(
        lead: LeadCandidate,
        cropText: String,
        now: Long,
    ): LeadCandidate? {
        // a promotion without a username can never say which profile the
        // confirming frame showed — it must not capture, and must not
        // take a pending candidate either
        if (lead.username.isBlank()) return null
        if (owner != identity(lead)) return null
        // The confirmed list keeps the order in which values first became pending.
        val confirmed = pendingValues.values.filter { readsExactly(it, cropText) }
        if (confirmed.isEmpty()) return null
        for (c in confirmed) {
            pendingValues.remove(key(c))
            // A count of 2 means any later sighting within windowMs confirms straight away,
            // because the count stays at 2 or rises. After a pause longer than windowMs it starts
            // over at 1.
            seen[key(c)] = Seen(now, 2) // emitted — done for this session
        }
        // The returned lead carries only the promoted contacts, with no evidence or raw text.
        return lead.copy(contacts = confirmed, review = emptyList(), rawText = "")
    }

    /**
     * Incomplete contacts are dropped, risky ones are held until confirmed.
     * `edgeLines` are the caption's opening partial lines: kept contacts
     * appearing on one are held for review.
     */
    @Synchronized
    fun filter(lead: LeadCandidate, now: Long, edgeLines: List<String> = emptyList()): Result {
        // Blank usernames return the lead untouched and leave the tracked state alone.
        if (lead.username.isBlank()) return Result(lead, 0, 0)
        val id = identity(lead)
        // Switching to another lead discards every sighting and pending value of the previous one.
        if (owner != id) {
            seen.clear()
            pendingValues.clear()
            owner = id
        }
        var pending = 0
        var edge = 0
        val contacts = lead.contacts.mapNotNull { c ->
            when {
                !complete(c) -> null
                // These contacts pass through unchanged and are not counted in pending or edge.
                c.needsReview -> c // already held by an earlier gate pass
                // The edge check runs before the risk checks, so an edge contact is never counted
                // towards confirmation or stored as pending.
                touchesEdge(c, edgeLines) -> {
                    edge++
                    c.copy(
                        confidence = minOf(c.confidence, 0.5),
                        needsReview = true,
                    )
                }
                !risky(c) -> c
                // vetted: commits on first sighting and drops any pending twin
                risky(c) &&
                    (runCatching { alreadyVerified(lead, c) }.getOrDefault(false)) -> {
                    pendingValues.remove(key(c))
                    c
                }
                // risky contacts wait for a confirming frame
                risky(c) && !confirm(c, now) -> {
                    pending++
                    pendingValues[key(c)] = c
                    c.copy(needsReview = true)
                }
                else -> {
                    // confirmed: no longer pending
                    pendingValues.remove(key(c))
                    c
                }
            }
        }
        return Result(lead.copy(contacts = contacts), pending, edge)
    }

    private fun confirm(c: ContactCandidate, now: Long): Boolean {
        val k = key(c)
        val prev = seen[k]
        // A clock that runs backwards or a gap over windowMs restarts the count. With the
        // defaults, sightings at 1000, 1100 and 1200 give counts 1, 1 and 2. The sighting at 1100
        // is only 100 ms after 1000, so it keeps the old lastAt, and 1200 is measured from 1000.
        val next = if (prev == null || now < prev.lastAt || now - prev.lastAt > windowMs) {
            Seen(now, 1) // first sighting, or stale after a long pause
        } else if (now - prev.lastAt >= minSpacingMs) {
            Seen(now, prev.count + 1) // an honest second look
        } else {
            // Keeping prev leaves lastAt where it was, so repeated quick frames cannot keep
            // pushing the spacing out.
            prev // inside the spacing: not independent evidence
        }
        seen[k] = next
        return next.count >= 2
    }

    companion object {
        /** Everything except a high-confidence bio email needs confirmation. */
        fun risky(c: ContactCandidate) =
            c.type != ContactType.EMAIL ||
                c.source != ContactSource.BIO ||
                c.confidence < 0.9

        /**
         * Validity check: emails must be valid with a dotted domain and a
         * TLD of 2..24 characters; phones must have 8..15 digits and a form
         * [ContactExtractor.normalizePhone] can represent.
         */
        fun complete(c: ContactCandidate): Boolean =
            when (c.type) {
                ContactType.EMAIL -> {
                    val domain = c.normalized.substringAfter('@')
                    RecordExtractor.isValidEmail(c.normalized) &&
                        '.' in domain &&
                        !domain.startsWith('.') &&
                        ".." !in domain &&
                        domain.substringAfterLast('.').length in 2..24
                }
                else -> {
                    val digits = c.normalized.count { it.isDigit() }
                    digits in 8..15 && ContactExtractor.normalizePhone(c.normalized) != null
                }
            }

        /**
         * Does the value appear on a line? Emails match on their local part
         * followed by `@`, ignoring whitespace; phones match on their last
         * seven digits.
         */
        fun shownOn(c: ContactCandidate, line: String): Boolean =
            if (c.type == ContactType.EMAIL) {
                // Whitespace is removed from the line, so "me @" still matches "me@".
                val lower = line.lowercase().filterNot(Char::isWhitespace)
                lower.contains(c.normalized.lowercase().substringBefore('@') + "@")
            } else {
                val digits = c.normalized.filter(Char::isDigit).takeLast(7)
                // Values with fewer than seven digits never match.
                digits.length == 7 && line.filter(Char::isDigit).contains(digits)
            }

        /** Does the contact appear on one of the caption's edge lines? */
        fun touchesEdge(c: ContactCandidate, edgeLines: List<String>): Boolean =
            edgeLines.isNotEmpty() && edgeLines.any { shownOn(c, it) }

        /**
         * Exact reading of a value in a text. Emails must match as a whole
         * address; phones must match a number read on a single line whose
         * digits end with the value's last ten digits, carry at most three
         * extra leading digits, and are themselves a suffix of the value.
         */
        fun readsExactly(c: ContactCandidate, text: String): Boolean {
            if (c.type == ContactType.EMAIL) {
                // joiners tighten around @ and . first, so a spaced draft
                // `me @ gmail . com` matches like `me@gmail.com`
                val joined = text.lowercase().replace(Regex("\\s*([@.])\\s*"), "$1")
                // the match must not continue into a longer address on
                // either side
                val boundary =
                    "(?<![a-z0-9._%+-])" +
                        Regex.escape(c.normalized.lowercase()) +
                        "(?![a-z0-9-]|\\.[a-z0-9])"
                return Regex(boundary).containsMatchIn(joined)
            }
            val digits = c.normalized.filter(Char::isDigit)
            // A value with fewer than ten digits uses all of its digits here.
            val national = digits.takeLast(10)
            return text.lines().any { line ->
                Regex("""\+?\d[\d ()-]{6,20}\d""").findAll(line).any { m ->
                    val matchDigits = m.value.filter(Char::isDigit)
                    // Example: the value 919876543210 has the national part 9876543210. A read of
                    // "+91 98765 43210" has 2 extra digits and is a suffix of the value, so it
                    // matches. A read of "09876543210" is not a suffix of the value, so it fails.
                    if (!matchDigits.endsWith(national)) return@any false
                    val excess = matchDigits.length - national.length
                    excess <= 3 &&
                        digits.endsWith(matchDigits)
                }
            }
        }
    }
}
