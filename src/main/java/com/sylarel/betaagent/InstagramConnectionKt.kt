@file:JvmName("InstagramConnectionKt")

package com.sylarel.betaagent

import org.json.JSONObject

/**
 * Bounded Graph API discovery of a Facebook Page's linked Instagram business
 * account. Follows the `paging.next` cursor for at most 5 pages.
 *
 * @param firstUrl the absolute first-page URL.
 * @param fetcher performs a GET and returns the body text, or null on any
 *   I/O failure.
 */
fun scanInstagramAccounts(
    firstUrl: String,
    fetcher: (String) -> String?,
    maxPages: Int = 5,
): InstagramAccountScan {
    var url: String = firstUrl
    // The page count is capped at 5: maxPages 10 gives at most 5 fetches. Zero or negative fetches
    // nothing and returns NotFound.
    repeat(maxPages.coerceIn(0, 5)) {
        val body = fetcher(url) ?: return InstagramAccountScan.Failed
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            return InstagramAccountScan.Failed
        }
        // An error object means Failed even when a data array is also present.
        if (json.optJSONObject("error") != null) return InstagramAccountScan.Failed
        // A body without a `data` array is not proof that no account is linked.
        val data = json.optJSONArray("data") ?: return InstagramAccountScan.Failed
        for (j in 0 until data.length()) {
            // One non-object entry fails the whole scan instead of being skipped.
            val page = data.optJSONObject(j) ?: return InstagramAccountScan.Failed
            // Key absent: this page has no linked account; keep scanning.
            // A linked account must carry a non-empty id.
            val biz = page.optJSONObject("instagram_business_account") ?: continue
            val id = biz.optString("id")
            if (id.isEmpty()) return InstagramAccountScan.Failed
            // The first linked account in response order wins. Its username may be "".
            return InstagramAccountScan.Found(
                InstagramBusinessAccount(id, biz.optString("username")))
        }
        // A missing paging object or next field both become "".
        val next = json.optJSONObject("paging")?.optString("next") ?: ""
        // No further cursor: every page was checked without a linked account.
        if (next.isEmpty()) return InstagramAccountScan.NotFound
        url = next
    }
    // Page bound reached with a cursor still open: reported as NotFound.
    return InstagramAccountScan.NotFound
}
