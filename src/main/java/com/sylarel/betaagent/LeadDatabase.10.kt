package com.sylarel.betaagent

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import java.security.SecureRandom
import kotlin.math.abs

class LeadDatabase(context: Context) : SQLiteOpenHelper(
    context, "sylarel_beta.db", null, 3) {

    fun insertMarketplaces(marketplaces: List<MarketplaceAccount>): Int =
        insertMarketplaceAccounts(marketplaces)

    fun getMarketplaces(includeDismissed: Boolean = false): List<MarketplaceAccount> =
        getMarketplaceAccounts(includeDismissed).map(::toMarketplaceAccount)

    fun getMarketplace(id: Long): MarketplaceAccount? =
        getMarketplaceAccount(id)?.let(::toMarketplaceAccount)

    /**
     * Returns null when the account has no checklist row.
     */
    fun getMarketplaceChecklist(marketplaceAccountId: Long): MarketplaceChecklist? =
        readableDatabase.rawQuery(
            "select * from marketplace_launch_checklists where marketplace_account_id = ?",
            arrayOf(marketplaceAccountId.toString())
        ).use { cursor -> cursor.takeIf { it.moveToFirst() }?.toMarketplaceChecklist() }

    fun upsertMarketplaceChecklist(
        marketplaceAccountId: Long,
        storefrontLive: Boolean,
        firstListingCount: Int,
        trafficReceived: Boolean,
        buyerQuestionReady: Boolean,
        firstBuyerContact: Boolean,
        firstOffer: Boolean,
        firstSale: Boolean,
        firstCorrection: Boolean,
        notes: String,
        updatedAtMillis: Long
    ) {
        // Read before the upsert, and used only to pick the created or updated log event.
        val exists = readableDatabase.rawQuery(
            "select count(*) from marketplace_launch_checklists where marketplace_account_id = ?",
            arrayOf(marketplaceAccountId.toString())
        ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) > 0 }
        // The stage is the furthest milestone checked, whatever the earlier flags say. For example
        // firstSale alone gives FIRST_SALE.
        val stage = when {
            firstCorrection -> MarketplaceLaunchStage.FIRST_CORRECTION
            firstSale -> MarketplaceLaunchStage.FIRST_SALE
            firstOffer -> MarketplaceLaunchStage.FIRST_OFFER
            firstBuyerContact -> MarketplaceLaunchStage.FIRST_CONTACT
            buyerQuestionReady -> MarketplaceLaunchStage.BUYER_QUESTION_READY
            trafficReceived -> MarketplaceLaunchStage.TRAFFIC_RECEIVED
            storefrontLive -> MarketplaceLaunchStage.STOREFRONT_LIVE
            firstListingCount > 0 -> MarketplaceLaunchStage.FIRST_LISTING
            else -> MarketplaceLaunchStage.FOUNDING
        }
        // SQLite accepts this on conflict target only if marketplace_account_id is unique or the
        // primary key.
        writableDatabase.execSQL(
            """
            insert into marketplace_launch_checklists(
                marketplace_account_id, storefront_live, first_listing_count, traffic_received,
                buyer_question_ready, first_buyer_contact, first_offer, first_sale, first_correction,
                stage, notes, updated_at
            )
            values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            on conflict(marketplace_account_id) do update set
                storefront_live = excluded.storefront_live,
                first_listing_count = excluded.first_listing_count,
                traffic_received = excluded.traffic_received,
                buyer_question_ready = excluded.buyer_question_ready,
                first_buyer_contact = excluded.first_buyer_contact,
                first_offer = excluded.first_offer,
                first_sale = excluded.first_sale,
                first_correction = excluded.first_correction,
                stage = excluded.stage,
                notes = excluded.notes,
                updated_at = excluded.updated_at
            """.trimIndent(),
            arrayOf<Any?>(marketplaceAccountId, if (storefrontLive) 1 else 0, firstListingCount, if (trafficReceived) 1 else 0,
                if (buyerQuestionReady) 1 else 0, if (firstBuyerContact) 1 else 0, if (firstOffer) 1 else 0,
                if (firstSale) 1 else 0, if (firstCorrection) 1 else 0, stage.name, notes.trim(), updatedAtMillis)
        )
        // A new profile row gets empty url, delivery and pricing fields. On conflict only bio and
        // updated_at are overwritten, so those three fields keep their stored values.
        writableDatabase.execSQL(
            """
            insert into marketplace_profile_details(
                marketplace_account_id, storefront_url, bio, delivery_method, pricing_notes, updated_at
            )
            values (?, '', ?, '', '', ?)
            on conflict(marketplace_account_id) do update set
                bio = excluded.bio,
                updated_at = excluded.updated_at
            """.trimIndent(),
            arrayOf(marketplaceAccountId, notes.trim(), updatedAtMillis)
        )
        log(if (exists) "marketplace.checklist_updated" else "marketplace.checklist_created", mapOf("marketplaceAccountId" to marketplaceAccountId, "stage" to stage), if (exists) "Marketplace launch checklist updated" else "Marketplace launch checklist created")
    }

    /**
     * Flags are stored as 1/0, and any other stored value reads as false. valueOf throws on an
     * unknown stage name.
     */
    private fun Cursor.toMarketplaceChecklist() = MarketplaceChecklist(
        marketplaceAccountId = long("marketplace_account_id"),
        storefrontLive = long("storefront_live") == 1L,
        firstListingCount = int("first_listing_count"),
        trafficReceived = long("traffic_received") == 1L,
        buyerQuestionReady = long("buyer_question_ready") == 1L,
        firstBuyerContact = long("first_buyer_contact") == 1L,
        firstOffer = long("first_offer") == 1L,
        firstSale = long("first_sale") == 1L,
        firstCorrection = long("first_correction") == 1L,
        stage = MarketplaceLaunchStage.valueOf(string("stage")),
        notes = string("notes"),
        updatedAtMillis = long("updated_at")
    )

    fun demand(marketplace: MarketplaceAccount?, creator: Creator): DemandReport =
        DemandEngine.build(this, listOf(creator), marketplace)
    private val encryptionKey: String by lazy {
        val prefs = context.getSharedPreferences("sylarel_beta", Context.MODE_PRIVATE)
        val saved = prefs.getString("db_key_v1", null)
        // Generated once as 32 random bytes written as 64 lowercase hex characters. apply() stores
        // it asynchronously.
        if (saved != null) saved else SecureRandom().let { random -> ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) } }.also { prefs.edit().putString("db_key_v1", it).apply() }
    }

    private fun derivedDatabaseKey(): String = encryptionKey

    private fun String?.asId(): String {
        // Null or blank input is treated as "free-form".
        val input = this.orEmpty().ifBlank { "free-form" }
        val salt = "sylarel-stable-id-v1"
        val farmHash = Fingerprint64.of(
            lane = 2,
            prefix = salt.length.toLong(),
            bytes = salt.encodeToByteArray()
        ).of(lane = 3, prefix = input.length.toLong(), bytes = input.encodeToByteArray())
        // The readable part turns symbol runs into '-', trims edge dashes and keeps at most 36
        // characters. For example "Jane Doe!" becomes "Jane-Doe".
        return "b_${input.replace(Regex("[^a-zA-Z0-9]+"), "-").trim('-').take(36)}_${farmHash.take(16)}"
    }

    /**
     * Collapses any whitespace run to one space and caps the result at 120 characters.
     */
    private fun clean(value: String) = value.trim().replace(Regex("\\s+"), " ").take(120)

    class ReviewOutcome(val keptReason: String, val corrected: Boolean = false, val removed: Int = 0, val changed: Boolean = true)

    private class Evidence(val exact: Int, val repaired: Int, val exactSources: Int, val lastAt: Long, val glyph: Int, val exactBio: Int)

    private data class Tail(val id: Long, val creatorId: Long, val value: String, val platform: String, val user: String)

    companion object {
        val CONFIRMED_STATES = setOf("OCR_CONFIRMED", "SOURCE_CONFIRMED", "AUTO_CORRECTED", "IDENTITY_CONFIRMED", "API_CONFIRMED")

        // Tail-based OCR-misread match. Two tails are treated as the same username when they differ
        // only by dropped '_' or '.', a stray leading '6', a single look-alike glyph swap
        // (i/l/1, o/0), or one doubled letter inserted or lost.
        internal fun ocrUsernameMisread(a: String, b: String): Boolean {
            if (punctuationDropped(a, b)) return true
            // Identical tails never count as a misread. Apart from the punctuation case, every
            // remaining rule allows a length change of at most one.
            if (a == b || abs(a.length - b.length) > 1) return false
            if (leadingSixCopy(a, b) || leadingSixCopy(b, a)) return true
            if (a.length == b.length) {
                val diff = a.indices.filter { a[it] != b[it] }
                // Same length means exactly one position may differ, and both characters must fold
                // to the same skeleton. For example "ann1e" and "annie" match because '1' and 'i'
                // both become '1'.
                return diff.size == 1 && skeleton(a[diff[0]].toString()) == skeleton(b[diff[0]].toString())
            }
            val (shorter, longer) = if (a.length < b.length) a to b else b to a
            // i is the first mismatching index, or the end of the shorter string when it is a
            // prefix of the longer one.
            val i = shorter.indices.firstOrNull { shorter[it] != longer[it] } ?: shorter.length
            // The extra character must repeat one of its neighbours.
            if (shorter.substring(i) == longer.substring(i + 1)) {
                // Example: "anna" vs "annna" gives i = 3. The tails "a" and "a" agree, and
                // longer[2] == longer[3] == 'n', so this matches. getOrNull covers i = 0 and the
                // last index.
                if (longer.getOrNull(i - 1) == longer[i]) return true
                if (longer.getOrNull(i + 1) == longer[i]) return true
            }
            return false
        }

        internal fun suffixCopy(a: String, b: String): Boolean {
            // Both tails need at least 5 characters, must differ, and must be within 3 of each
            // other in length. For example "maker" and "makerco" match.
            if (minOf(a.length, b.length) < 5 || a == b || abs(a.length - b.length) > 3) return false
            return a.startsWith(b) || b.startsWith(a)
        }

        internal fun leadingSixCopy(a: String, b: String): Boolean =
            a.startsWith('6') && (a.drop(1) == b || punctuationDropped(a.drop(1), b))

        // True when a and b differ only by '_' or '.' characters.
        // Returns false when they are identical. The stripping is local to the comparison.
        internal fun punctuationDropped(a: String, b: String): Boolean {
            if (a == b) return false
            fun bare(s: String) = s.filter { it != '_' && it != '.' }
            // Requiring a non-empty remainder stops tails made only of '_' and '.' from matching
            // each other.
            return bare(a).isNotEmpty() && bare(a) == bare(b)
        }

        // Lowercases, then folds 'l' and 'i' to '1' and 'o' to '0'. For example "Olivia" becomes
        // "011v1a".
        internal fun skeleton(local: String): String = local.lowercase().map { when (it) { 'l', 'i' -> '1'; 'o' -> '0'; else -> it } }.joinToString("")
        internal fun misreadOf(a: String, b: String): Boolean {
            // Without '@', substringAfter returns the whole string, so two differing inputs with
            // no '@' never match.
            if (a == b || a.substringAfter('@') != b.substringAfter('@')) return false
            val candidateName = a.substringBefore('@')
            val storedName = b.substringBefore('@')
            if (minOf(candidateName.length, storedName.length) < 5) return false
            val candidateSkeleton = skeleton(candidateName)
            val storedSkeleton = skeleton(storedName)
            // Matches when the skeletons are equal, or when dropping one side's leading letter
            // makes them equal. For example "ajoe12@x" matches "joe12@x".
            return candidateSkeleton == storedSkeleton ||
                (candidateName.first().isLetter() && skeleton(candidateName.drop(1)) == storedSkeleton) ||
                (storedName.first().isLetter() && skeleton(storedName.drop(1)) == candidateSkeleton)
        }

        internal fun leadingLetterCopy(x: String, y: String): Boolean {
            val candidateName = x.substringBefore('@')
            val storedName = y.substringBefore('@')
            // Stricter than misreadOf: only the candidate may carry the extra leading letter, and
            // it must be exactly one character longer.
            return x.substringAfter('@') == y.substringAfter('@') &&
                storedName.length >= 5 && candidateName.length == storedName.length + 1 &&
                candidateName.first().isLetter() && skeleton(candidateName.drop(1)) == skeleton(storedName)
        }

        // Tokens come from alphanumeric runs of the username, letter/digit runs of the display
        // name in any script, and the whole username with symbols removed. Tokens shorter than 3
        // are discarded, so "jane_doe" gives jane, doe and janedoe.
        private fun identityIds(username: String, displayName: String): Set<String> = (
            Regex("[a-z0-9]+").findAll(username.lowercase()).map { it.value } +
                Regex("[\\p{L}0-9]+").findAll(displayName.lowercase()).map { it.value } +
                sequenceOf(username.lowercase().filter(Char::isLetterOrDigit))
        ).filter { it.length >= 3 }.toSet()

        internal fun identityToken(email: String, username: String, displayName: String): Boolean {
            val local = email.substringBefore('@').lowercase().filter(Char::isLetterOrDigit)
            return identityIds(username, displayName).any { it.length >= 4 && local.contains(it) }
        }

        // A personal address counts only when its local part contains an identity token and
        // splits entirely into identity tokens and common words.
        internal fun identityMatch(email: String, username: String, displayName: String): Boolean {
            val local = email.substringBefore('@').lowercase().filter(Char::isLetterOrDigit)
            // Anomalies are counted on the raw address, before '.', '_' and other symbols are
            // stripped.
            if (local.length < 5 || digitRunAnomalies(email) > 0) return false
            val identity = identityIds(username, displayName)
            if (identity.none { it.length >= 4 && local.contains(it) }) return false
            // Common words only help finish the split. The check above still demands one identity
            // token of 4+ characters.
            val words = identity + COMMON_WORDS
            // reachable[k] is true when local[0, k) splits into identity tokens and common words.
            // For "janestudio" with token "jane", reachable[4] and then reachable[10] become true.
            val reachable = BooleanArray(local.length + 1).also { it[0] = true }
            for (start in local.indices) {
                if (!reachable[start]) continue
                for (word in words) if (local.startsWith(word, start)) reachable[start + word.length] = true
            }
            return reachable[local.length]
        }

        // Counts local-part characters that look like glyph swaps: a '0' or '1' between two
        // letters, or 'l', 'i' or 'o' next to a digit. For example "j0hn" counts 1. The local part
        // is a prefix of email, so indices line up, and the last local character's right neighbour
        // is '@'.
        internal fun digitRunAnomalies(email: String) = email.substringBefore('@').indices.count { index ->
            val previous = email.getOrNull(index - 1); val next = email.getOrNull(index + 1)
            when (email[index]) {
                '0' -> previous?.isLetter() == true && next?.isLetter() == true
                '1' -> previous?.isLetter() == true && next?.isLetter() == true
                'l', 'i', 'o' -> previous?.isDigit() == true || next?.isDigit() == true
                else -> false
            }
        }

        private val COMMON_WORDS = setOf("cushion", "interiors", "interior", "art", "studio", "creative", "designs", "design", "cushions", "home", "decor", "tokens", "token", "the", "feed")
    }
}
