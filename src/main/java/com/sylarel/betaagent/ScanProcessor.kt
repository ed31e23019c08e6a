package com.sylarel.betaagent

/** Scan decision engine: empty captures are skipped, SYLAREL's own screens are never scanned,
 *  and profile context is platform-aware and expires. */
class ScanProcessor(
    /** How long a seen profile stays the owner of contacts found on later screens. */
    private val profileContextMs: Long = 60_000L,
    private val platform: () -> Platform = { Platform.INSTAGRAM },
) {
    private var lastProfile = ""
    private var lastProfileAt = 0L
    private var lastPlatform = Platform.INSTAGRAM
    // Last proven stats fingerprint and its owner, kept separate from the transient
    // [lastProfile] so that clearing the profile context does not lose it.
    private var lastStatsUser = ""
    private var lastStatsAt = 0L
    private var lastStats = ""
    // Last seen display name and the handle it belongs to, remembered across scans.
    private var lastNameUser = ""
    private var lastName = ""
    private var lastNameConfident = false
    // Profile that contacts on a compose screen may be attributed to, only within
    // [COMPOSE_CONTEXT_MS] of seeing it.
    private var composeProfile = ""
    private var composeProfileAt = 0L

    // Last seen follower count, remembered the same way as the name.
    private var lastFollowers = ""

    fun process(text: String, now: Long): ScanOutcome {
        val clean = text.trim()
        if (clean.isEmpty()) {
            return ScanOutcome(
                ScanKind.NO_TEXT,
                "Screen unreadable: no text was recognised.",
            )
        }
        if (isSylarelScreen(clean)) {
            return ScanOutcome(
                ScanKind.SYLAREL_VISIBLE,
                "SYLAREL is on screen: not scanned.",
            )
        }

        // Handles seen on another platform are never attributed to this one.
        val currentPlatform = platform()
        val adapter = PlatformAdapters.forPlatform(currentPlatform)

        val lines = clean.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val lower = clean.lowercase()

        // Any "contact" substring counts, or "email" and "call" appearing together anywhere in the
        // text.
        val contactPanel = lower.contains("contact") ||
            (lower.contains("email") && lower.contains("call"))
        val composeScreen = ContactExtractor.isComposeScreen(lines)
        // Only the recipient field of a compose screen is read.
        val composeRecipients = ContactExtractor.composeRecipient(lines)
        val profileVisible = adapter.isProfile(lines, lower)
        // ≥2 mail-header lines (From:/To:/Compose) mark a reply/message screen.
        val mailHits = lines.count { MAIL_LINE.containsMatchIn(it) }
        // A visible profile is never treated as mail, even when it contains From:/To:-like lines.
        val mailLike = !profileVisible && (composeScreen || mailHits >= 2)
        // A long screen that is neither mail, a contact surface, the platform's own UI nor a
        // profile ends the compose context.
        if (!mailLike && !contactPanel && !adapter.isPlatformScreen(lower) &&
            !profileVisible && lines.size >= 6
        ) {
            composeProfile = ""
        }

        // A compose screen is never read as a profile, even if the adapter also recognises profile
        // markers on it.
        if (!composeScreen && profileVisible) {
            val header = adapter.header(clean, lines)
            val contactSheet = InstagramScreenAnalyzer.contactSheetStart(lines)
            // Stats fingerprint and follower count are read on Instagram only.
            val statsSig = if (currentPlatform == Platform.INSTAGRAM)
                InstagramScreenAnalyzer.statsSignature(lines) else ""
            val followersNow = if (currentPlatform == Platform.INSTAGRAM)
                InstagramScreenAnalyzer.followerCount(lines) else ""

            // An open contact sheet whose stats differ from the recently proven profile's
            // belongs to another profile, unless a "Cancel" control is on screen.
            val otherProfileSheet = contactSheet >= 0 && statsSig.isNotEmpty() && lastStats.isNotEmpty() &&
                statsSig != lastStats && lastStatsUser.isNotEmpty() &&
                lastPlatform == currentPlatform &&
                now - lastStatsAt in 0..profileContextMs &&
                lines.none { it.equals("cancel", true) }
            // With no readable contact in the sheet, this falls through to the normal path with
            // both contexts cleared. If the header handle equals lastStatsUser, the switching
            // check below then fires, because the stats differ.
            if (otherProfileSheet) {
                val contacts = fromSheet(
                    ContactExtractor.extract(clean, ContactSource.CONTACT_DIALOG),
                    lines, contactSheet,
                )
                lastProfile = ""
                composeProfile = ""
                if (contacts.isNotEmpty()) {
                    return ScanOutcome(
                        ScanKind.CONTACT_WITHOUT_PROFILE,
                        "Contact belongs to a different profile than @$lastStatsUser and was sent to review.",
                        contactVisible = true,
                        platform = currentPlatform,
                        contacts = contacts,
                        unattributedReason = "OWNER_MISMATCH",
                        followers = followersNow,
                    )
                }
            }

            // If the header read is incomplete but the same proven profile stats are still on
            // screen, keep that owner.
            val sameAsLast = header.username.isEmpty() && contactSheet >= 0 &&
                statsSig.isNotEmpty() && statsSig == lastStats &&
                lastStatsUser.isNotEmpty() && lastPlatform == currentPlatform &&
                now - lastStatsAt in 0..profileContextMs
            // The remembered owner is used only when the header gave no username at all.
            val user = if (sameAsLast) lastStatsUser else header.username

            // Unreadable username: visible emails with a real domain and phones go to review,
            // no username is invented.
            if (user.isEmpty()) {
                lastProfile = ""
                composeProfile = ""
                val recoverable = ContactExtractor.extract(clean, ContactSource.BIO).filter {
                    it.type != ContactType.EMAIL || '.' in it.normalized.substringAfter('@')
                }
                if (recoverable.isNotEmpty()) {
                    return ScanOutcome(
                        ScanKind.PROFILE_DETECTED,
                        "Business contact visible (${describe(recoverable)}), but the " +
                            "${currentPlatform.label} username is not readable — sent " +
                            "to review, not saved to a creator.",
                        username = "",
                        lead = null,
                        email = recoverable.firstOrNull { it.type == ContactType.EMAIL }?.display.orEmpty(),
                        phone = recoverable.firstOrNull { it.type != ContactType.EMAIL }?.display.orEmpty(),
                        contactVisible = contactSheet >= 0 || contactPanel,
                        platform = currentPlatform,
                        unattributedReason = "USERNAME_UNREADABLE",
                        contacts = recoverable,
                        followers = followersNow,
                    )
                }
                return ScanOutcome(
                    ScanKind.PROFILE_DETECTED,
                    "${currentPlatform.label} profile detected, but the " +
                        "username is not readable. Scroll to the top of the profile.",
                    platform = currentPlatform,
                    followers = followersNow,
                )
            }

            // The same handle with different recent stats means the profile is switching:
            // clear every remembered profile/name/stats slot and hold the frame back.
            if (statsSig.isNotEmpty() && lastStats.isNotEmpty() &&
                lastStatsUser.isNotEmpty() &&
                now - lastStatsAt in 0..profileContextMs &&
                user.equals(lastStatsUser, ignoreCase = true) &&
                statsSig != lastStats
            ) {
                lastProfile = ""
                composeProfile = ""
                lastStats = ""
                lastStatsUser = ""
                lastNameUser = ""
                lastName = ""
                lastNameConfident = false
                lastFollowers = ""
                return ScanOutcome(
                    ScanKind.PROFILE_DETECTED,
                    "Profile is switching (handle and stats disagree) - contacts held back, not misattributed.",
                    platform = currentPlatform,
                    unattributedReason = "TRANSITION_FRAME",
                )
            }

            // When sameAsLast holds, neither lastStatsAt nor lastProfileAt is refreshed. A sheet
            // that stays open with an unreadable header therefore does not extend the context
            // beyond the first proof.
            if (!sameAsLast) {
                val previousUser = lastStatsUser
                lastStats = statsSig
                lastStatsUser = user
                lastStatsAt = now
                // A redraw without a readable follower count must not erase the count of the
                // SAME account; a different account without a visible count reads empty.
                if (followersNow.isNotEmpty() || user != previousUser)
                    lastFollowers = followersNow
                // Profile context and compose context start together.
                lastProfileAt = now
                composeProfileAt = now
            }
            // Set on every readable profile frame, including sameAsLast frames, so the handle and
            // platform stay current.
            lastProfile = user
            lastPlatform = currentPlatform
            composeProfile = user
            // The display name is remembered while the same handle stays on screen and
            // dropped when the handle changes.
            val name: String
            val confident: Boolean
            if (header.displayName.isNotBlank()) {
                lastNameUser = user
                lastName = header.displayName
                lastNameConfident = header.nameConfident
                name = header.displayName
                confident = header.nameConfident
            } else if (lastNameUser == user) {
                name = lastName
                confident = lastNameConfident
            } else {
                // A blank name under a new handle drops the previous handle's name, so it is never
                // shown under the wrong handle.
                lastNameUser = ""
                lastName = ""
                confident = false
                name = ""
            }
            val rememberedFollowers = followersNow.ifEmpty { lastFollowers }

            // With a contact sheet on screen, only the sheet is read.
            val extracted = ContactExtractor.extract(clean, ContactSource.BIO)
            val contacts = fromSheet(extracted, lines, contactSheet)
            if (contacts.isEmpty()) {
                if (contactSheet >= 0) {
                    return ScanOutcome(
                        ScanKind.PROFILE_DETECTED,
                        "Contact info is open for @$user, but no email or phone is readable in it yet. Not saved.",
                        username = user,
                        lead = null,
                        displayName = header.displayName,
                        contactVisible = true,
                        platform = currentPlatform,
                        followers = rememberedFollowers,
                    )
                }
                // Profile with a contact button but no contact yet: report it and arm for the tap.
                val buttons = InstagramScreenAnalyzer.contactButtons(lines)
                if (buttons.isNotEmpty()) {
                    // Example: ["email", "call"] becomes "Email/Call".
                    val label = buttons.joinToString("/") { row ->
                        row.replaceFirstChar { it.uppercase() }
                    }
                    return ScanOutcome(
                        ScanKind.PROFILE_DETECTED,
                        "Profile detected: @$user. It has a $label button, but no email or phone is " +
                            "visible yet — tap the button within ${profileContextMs / 1000} s so SYLAREL " +
                            "can read it. Not saved yet.",
                        username = user,
                        lead = null,
                        displayName = header.displayName,
                        platform = currentPlatform,
                        contactButton = true,
                        followers = rememberedFollowers,
                    )
                }
                // A truncated bio ("…more") may hide the contact.
                val hasMoreCue = lines.any {
                    val l = it.trim()
                    l.equals("more", true) || l.endsWith("… more", true) ||
                        l.endsWith("...more", true) ||
                        l.endsWith(" more", true) || l.equals("daha fazla", true) ||
                        l.endsWith("daha fazla", true)
                }
                return ScanOutcome(
                    ScanKind.PROFILE_DETECTED,
                    "Profile detected: @$user. No eligible business contact found — skipped. " +
                        "Open the profile's Contact or Email button if it has one." +
                        if (hasMoreCue) " The bio is cut off (…more) — tap 'more' first, the contact may be in the hidden part." else "",
                    username = user,
                    lead = null,
                    displayName = header.displayName,
                    platform = currentPlatform,
                    followers = rememberedFollowers,
                )
            }

            val (linked, ambiguous) = ambiguity(contacts)
            // A different @handle in the top band of a non-sheet profile capture means the
            // frame mixes two profiles: nothing is attributed and all context is cleared.
            val topBand = lines.take(12).map { it.trim() }
            // Only handles of 4 to 30 characters made of letters, digits, '.' and '_' count. For
            // example "@ab" and "@foo-bar" are ignored, and the current user's own handle never
            // counts, whatever its case.
            val foreign = topBand.any { l ->
                l.startsWith("@") && l.removePrefix("@").length in 4..30 &&
                    l.removePrefix("@").all { c -> c.isLetterOrDigit() || c == '.' || c == '_' } &&
                    !l.removePrefix("@").equals(user, ignoreCase = true)
            }
            // When a sheet is open, owner mismatches are decided by the stats check above instead.
            if (foreign && contactSheet < 0) {
                lastProfile = ""
                composeProfile = ""
                lastStats = ""
                lastStatsUser = ""
                lastNameUser = ""
                lastName = ""
                lastNameConfident = false
                lastFollowers = ""
                return ScanOutcome(
                    ScanKind.PROFILE_DETECTED,
                    "Profile is switching (@$user title with another handle visible) - contacts held back, not misattributed.",
                    platform = currentPlatform,
                    unattributedReason = "TRANSITION_FRAME",
                )
            }
            // Raw frame text is capped at 4000 characters.
            return outcome(
                ScanKind.DATA_EXTRACTED,
                "Business contact found on @$user: ${describe(contacts)}.",
                LeadCandidate(
                    platform = currentPlatform,
                    username = user,
                    displayName = name,
                    nameConfident = confident,
                    contacts = linked,
                    rawText = clean.take(4000),
                    review = ambiguous,
                    reviewReason = if (ambiguous.isNotEmpty()) MULTIPLE_EMAILS else "",
                    followers = rememberedFollowers,
                ),
                displayName = name,
                contactVisible = contactSheet >= 0 || contactPanel,
            ).copy(identityFromStats = sameAsLast)
        }

        // An Instagram profile-looking screen that the adapter does not confirm retires the
        // remembered profile.
        if (composeRecipients.isEmpty() &&
            !adapter.isProfile(lines, lower) &&
            InstagramScreenAnalyzer.analyze(clean).profileLikely &&
            currentPlatform == Platform.INSTAGRAM
        ) {
            lastProfile = ""
        }

        // The remembered handle among the first non-chrome lines means its profile is still up.
        val stillOnProfile = lastProfile.isNotEmpty() && lastPlatform == currentPlatform &&
            lines.filter { !InstagramScreenAnalyzer.isChromeLine(it) }.take(3)
                .any { it.removePrefix("@").equals(lastProfile, ignoreCase = true) }
        val platformScreen = adapter.isPlatformScreen(lower)
        // On the platform's own UI, a screen of 6 or more lines that shows neither the remembered
        // handle nor a contact or compose surface ends both the profile and the compose context.
        if (platformScreen && !contactPanel && !composeScreen && !stillOnProfile && lines.size >= 6) {
            lastProfile = ""
            composeProfile = ""
        }
        // Off the platform's own UI, only lastProfile is dropped. composeProfile survives so that
        // a compose screen in another app can still be attributed within COMPOSE_CONTEXT_MS.
        if (!platformScreen && !contactPanel && !composeScreen && !stillOnProfile) {
            lastProfile = ""
        }

        // Priority: compose recipients, then the contact panel, then the bio.
        val contactSource = when {
            composeRecipients.isNotEmpty() -> ContactSource.EMAIL_BUTTON
            contactPanel -> ContactSource.CONTACT_DIALOG
            else -> ContactSource.BIO
        }
        val contactSheet = InstagramScreenAnalyzer.contactSheetStart(lines)
        // composeScreen wins even when composeRecipients is empty; the result is then no contacts,
        // so bio text on a compose screen is never read.
        val contacts = when {
            composeScreen -> composeRecipients
            contactSheet >= 0 -> ContactExtractor.extract(
                lines.drop(contactSheet).joinToString("\n"), ContactSource.CONTACT_DIALOG,
            )
            // Mail/reply screens: only the recipient is read.
            mailLike -> ContactExtractor.mailRecipient(lines)
            else -> ContactExtractor.extract(clean, contactSource)
        }
        if (contacts.isNotEmpty()) {
            // A contact sheet whose stats differ from the recently proven profile's belongs to
            // another profile: its contacts go to review.
            if (contactSheet >= 0 && lastProfile.isNotEmpty() &&
                currentPlatform == Platform.INSTAGRAM
            ) {
                val sheetSig = InstagramScreenAnalyzer.statsSignature(lines)
                if (sheetSig.isNotEmpty() && lastStats.isNotEmpty() &&
                    sheetSig != lastStats && lastPlatform == currentPlatform &&
                    now - lastStatsAt in 0..profileContextMs
                ) {
                    return ScanOutcome(
                        ScanKind.CONTACT_WITHOUT_PROFILE,
                        "Contact sheet opened on a different profile than @$lastProfile " +
                            "- contacts sent to review, not misattributed.",
                        contactVisible = true,
                        platform = currentPlatform,
                        unattributedReason = "OWNER_MISMATCH",
                        contacts = contacts,
                    )
                }
            }
            // Attribution needs a same-platform profile seen within profileContextMs, plus a
            // sheet, a compose recipient, or the handle still on screen.
            val attributable =
                (lastProfile.isNotEmpty() && lastPlatform == currentPlatform &&
                    now - lastProfileAt in 0..profileContextMs) &&
                (contactSheet >= 0 || composeRecipients.isNotEmpty() || stillOnProfile)
            if (attributable) {
                val (linked, ambiguous) = ambiguity(contacts)
                // The remembered name is used only if it belongs to this handle. Confidence is
                // never claimed for an empty name.
                val displayName = if (lastNameUser == lastProfile) lastName else ""
                val confident = displayName.isNotEmpty() && lastNameConfident
                return outcome(
                    ScanKind.DATA_EXTRACTED,
                    "Business contact found for @$lastProfile (${contactSource.label}): " +
                        "${describe(contacts)}.",
                    LeadCandidate(
                        platform = currentPlatform,
                        username = lastProfile,
                        displayName = displayName,
                        nameConfident = confident,
                        contacts = linked,
                        rawText = clean.take(4000),
                        review = ambiguous,
                        reviewReason = if (ambiguous.isNotEmpty()) MULTIPLE_EMAILS else "",
                        followers = lastFollowers,
                    ),
                    displayName = displayName,
                    contactVisible = contactSource != ContactSource.BIO,
                )
            }
            // Compose recipients shortly after a profile was seen belong to that profile.
            if (composeRecipients.isNotEmpty() && composeProfile.isNotEmpty() &&
                lastPlatform == currentPlatform &&
                now - composeProfileAt in 0..COMPOSE_CONTEXT_MS
            ) {
                val (linked, ambiguous) = ambiguity(contacts)
                val displayName = if (lastNameUser == composeProfile) lastName else ""
                val confident = displayName.isNotEmpty() && lastNameConfident
                return outcome(
                    ScanKind.DATA_EXTRACTED,
                    "Business contact found for @$composeProfile (${contactSource.label}): " +
                        "${describe(contacts)}.",
                    LeadCandidate(
                        platform = currentPlatform,
                        username = composeProfile,
                        displayName = displayName,
                        nameConfident = confident,
                        contacts = linked,
                        rawText = clean.take(4000),
                        review = ambiguous,
                        reviewReason = if (ambiguous.isNotEmpty()) MULTIPLE_EMAILS else "",
                        followers = lastFollowers,
                    ),
                    displayName = displayName,
                    contactVisible = true,
                )
            }
            // No attributable profile: contacts from a sheet, compose or contact screen go to
            // review, others are dropped.
            val reason = when {
                lastProfile.isEmpty() -> "NO_ACTIVE_PROFILE"
                lastPlatform != currentPlatform -> "PLATFORM_MISMATCH"
                now - lastProfileAt !in 0..profileContextMs -> "PROFILE_CONTEXT_EXPIRED"
                else -> "NOT_IN_CONTACT_DIALOG"
            }
            // Plain browse screens send no contacts to review. The message, contactEmail and
            // contactPhone below are still filled from every extracted contact.
            val reviewContacts =
                if (contactSheet < 0 && composeRecipients.isEmpty() && !contactPanel) emptyList() else contacts
            return ScanOutcome(
                ScanKind.CONTACT_WITHOUT_PROFILE,
                "Contact visible (${describe(contacts)}) but not linked to an open " +
                    "${currentPlatform.label} profile" +
                    (if (reviewContacts.isNotEmpty()) ", so it was sent to review instead of a creator." else ", so it was not saved.") +
                    " Open the creator's profile first.",
                email = contacts.firstOrNull { it.type == ContactType.EMAIL }?.display.orEmpty(),
                phone = contacts.firstOrNull { it.type != ContactType.EMAIL }?.display.orEmpty(),
                contactVisible = contactPanel,
                platform = currentPlatform,
                contacts = reviewContacts,
                unattributedReason = reason,
            )
        }

        // A contact panel with nothing extractable is still reported against the remembered
        // handle.
        if (contactPanel && lastProfile.isNotEmpty()) {
            return ScanOutcome(
                ScanKind.INSTAGRAM_DETECTED,
                "Contact screen open for @$lastProfile, but no eligible business contact is " +
                    "visible in it.",
                contactVisible = true,
                platform = currentPlatform,
            )
        }

        if (platformScreen) {
            return ScanOutcome(
                ScanKind.INSTAGRAM_DETECTED,
                "${currentPlatform.label} detected. Open a creator profile to look for business " +
                    "contacts.",
                platform = currentPlatform,
            )
        }
        return ScanOutcome(
            ScanKind.NOT_INSTAGRAM,
            "No eligible business contact found: this screen doesn't look like a " +
                "${currentPlatform.label} profile.",
            platform = currentPlatform,
        )
    }

    private fun fromSheet(
        contacts: List<ContactCandidate>,
        lines: List<String>,
        sheet: Int,
    ): List<ContactCandidate> {
        // With a sheet present, the passed contacts are ignored and the text from the sheet's
        // first line onward is extracted again as CONTACT_DIALOG.
        if (sheet < 0) return contacts
        return ContactExtractor.extract(
            lines.drop(sheet).joinToString("\n"),
            ContactSource.CONTACT_DIALOG,
        )
    }

    // Email and phone are taken from the linked contacts only, so ambiguous emails leave
    // contactEmail empty.
    private fun outcome(
        kind: ScanKind,
        message: String,
        lead: LeadCandidate,
        displayName: String,
        contactVisible: Boolean,
    ) = ScanOutcome(
        kind = kind,
        message = message,
        username = lead.username,
        lead = lead,
        displayName = displayName,
        email = lead.contacts.firstOrNull { it.type == ContactType.EMAIL }?.display.orEmpty(),
        phone = lead.contacts.firstOrNull { it.type != ContactType.EMAIL }?.display.orEmpty(),
        contactVisible = contactVisible,
        platform = lead.platform,
        followers = lead.followers,
    )

    private companion object {
        // Compose attribution window of 20 s, shorter than the default 60 s profile context.
        const val COMPOSE_CONTEXT_MS = 20_000L

        /** More emails than this in one frame are held for review instead of linked. */
        const val MAX_AUTO_EMAILS = 2
        const val MULTIPLE_EMAILS = "MULTIPLE_EMAILS_IN_FRAME"

        // Phrases that only appear on SYLAREL's own UI.
        private val SYLAREL_MARKERS = listOf(
            MiniDashboard.TITLE.lowercase(),
            MiniDashboard.SUBTITLE.lowercase(),
            "sylarel beta",
            "sylarel live data",
            "detected profile:",
            "name not captured",
            "username not captured",
            "no contact stored",
            "start live capture",
            "stop live capture",
            "export csv",
            "export diagnostics log",
            // Screen-capture consent dialog.
            "choose \"entire screen\"",
        )
        // The pattern is case-insensitive and anchored to the line start with a word boundary.
        // "Subject: hi" matches, but "Tomorrow" does not.
        private val MAIL_LINE =
            Regex("(?i)^(from|to|cc|bcc|subject|compose email)\\b")
    }

    // Contacts are joined with ", ", and " (needs review)" is appended to each flagged contact.
    private fun describe(contacts: List<ContactCandidate>) =
        contacts.joinToString(", ") { c ->
            "${c.type.label} ${c.display}" + if (c.needsReview) " (needs review)" else ""
        }

    private fun isSylarelScreen(text: String): Boolean {
        val lower = text.lowercase()
        val sylarelHits = SYLAREL_MARKERS.count { lower.contains(it) }
        // The "creator name" plus "instagram username" layout pair counts as one hit. A single
        // marker phrase alone is not enough: two markers, or one marker plus the layout pair,
        // reach the threshold of 2.
        val layoutHit = if (lower.contains("creator name") &&
            lower.contains("instagram username")) 1 else 0
        return sylarelHits + layoutHit >= 2
    }

    /** More than [MAX_AUTO_EMAILS] emails: phones stay linked, the emails are held as ambiguous. */
    private fun ambiguity(
        contacts: List<ContactCandidate>,
    ): Pair<List<ContactCandidate>, List<ContactCandidate>> {
        val emails = contacts.filter { it.type == ContactType.EMAIL }
        // Example: two emails and a phone are all linked. Three emails and a phone give ([phone],
        // [e1, e2, e3]), so only the phone stays linked.
        if (emails.size <= MAX_AUTO_EMAILS) return contacts to emptyList()
        return contacts.filter { it.type != ContactType.EMAIL } to emails
    }
}
