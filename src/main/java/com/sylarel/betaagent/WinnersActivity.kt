package com.sylarel.betaagent

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Winners screen - full-width hero banner, a 3-card podium (2nd | 1st | 3rd), the RANK
 * header and the #4+ rows, all backed by lb_* art. Rankings come from
 * AdminClient.leaderboard and are cached for an instant first paint.
 */
class WinnersActivity : Activity() {

    private val gold = 0xFFFFD54F.toInt()
    private val white = 0xFFFFFFFF.toInt()
    private val lilac = 0xFFCE93D8.toInt()

    /**
     * The result is truncated to whole pixels, not rounded.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // login_id -> payout stats + account_id, passed to CheersActivity when a winner is tapped.
    private var winnerStats = JSONObject()

    private val moneyGreen = 0xFF4ADE80.toInt()

    /**
     * Uses the first letter of the first two words, so "ab cd ef" gives "AC". A blank or empty
     * name gives "?".
     */
    private fun initials(name: String): String =
        name.split(" ").filter { it.isNotEmpty() }.take(2)
            .map { it.first().uppercase() }.joinToString("").ifEmpty { "?" }

    /**
     * Indian digit grouping: the last three digits form one group and the rest go in pairs, so
     * 1234567 becomes "12,34,567" and 999 stays "999".
     */
    private fun indian(n: Long): String = n.toString().let { s ->
        if (s.length <= 3) s else {
            val last3 = s.takeLast(3); val rest = s.dropLast(3)
            val parts = mutableListOf<String>()
            var r = rest
            // Peels pairs off the right-hand end of the leading digits. Any one or two digits left
            // over become the first group.
            while (r.length > 2) { parts.add(0, r.takeLast(2)); r = r.dropLast(2) }
            if (r.isNotEmpty()) parts.add(0, r)
            parts.joinToString(",") + "," + last3
        }
    }

    private fun art(res: Int) = ImageView(this).apply {
        setImageResource(res)
        scaleType = ImageView.ScaleType.FIT_XY
        adjustViewBounds = true
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    /** Places a view at a vertical fraction of its host once the host is laid out.
     *  @param hFrac if >0, the child is resized to hFrac * host height once the host is laid
     *  out. */
    private fun slot(host: FrameLayout, make: () -> View, topFrac: Float, hFrac: Float = 0f) {
        val v = make()
        // A sized child fills the width and starts at height 0. Its real height is set in place(),
        // once the host has a height.
        val lp = FrameLayout.LayoutParams(if (hFrac > 0f) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT,
            if (hFrac > 0f) 0 else FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        host.addView(v, lp)
        fun place() {
            val h = host.height
            // The host has no height before its first layout, so place() re-posts itself until the
            // host does.
            if (h <= 0) { host.post { place() }; return }
            lp.topMargin = (h * topFrac).toInt()
            if (hFrac > 0f) lp.height = (h * hFrac).toInt()
            // The layout params are reassigned after changing them so that the new margin and
            // height get laid out again.
            v.layoutParams = lp
        }
        host.post { place() }
    }

    private fun tv(text: String, color: Int, bold: Boolean = true) = TextView(this).apply {
        this.text = text; setTextColor(color); gravity = Gravity.CENTER
        if (bold) setTypeface(typeface, Typeface.BOLD)
        isSingleLine = true
    }

    /** Card art with the winner's details laid over it (initials, name, id, coins, = rupees).
     *  Text sizes follow the card width once it is laid out. */
    private fun podiumCard(u: JSONObject, rank: Int): FrameLayout {
        val res = when (rank) {
            1 -> R.drawable.lb_card1
            2 -> R.drawable.lb_card2
            else -> R.drawable.lb_card3
        }
        val card = FrameLayout(this).apply { addView(art(res)) }
        val coins = u.optLong("coins")
        // Vertical positions as fractions of the card height; the 1st card uses its own set.
        val ny = if (rank == 1) 0.6f else 0.55f
        val ly = if (rank == 1) 0.685f else 0.62f
        val cy = if (rank == 1) 0.765f else 0.71f
        val ry = if (rank == 1) 0.845f else 0.79f
        val iniH = 0.2f
        val iniTop = 0.30f
        slot(card, { tv(initials(u.optString("name")), white).apply { tag = "ini" } }, iniTop, iniH)
        slot(card, { tv(u.optString("name"), white).apply { tag = "name" } }, ny)
        slot(card, { tv(u.optString("login_id"), lilac, false).apply { tag = "login" } }, ly)
        slot(card, { coinsRow(coins) }, cy)
        slot(card, { tv("= " + CoinMoney.rupees(coins), moneyGreen).apply { tag = "rs" } }, ry)
        card.post { fitCardText(card) }
        return card
    }

    /** Coin icon followed by the coins amount, inside one centered row. */
    private fun coinsRow(coins: Long): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        val logo = ImageView(context).apply {
            setImageResource(R.drawable.lb_coin)
            layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply { rightMargin = dp(4) }
        }
        addView(logo)
        val txt = tv(indian(coins) + " Coins", gold).apply { tag = "coins" }
        addView(txt)
    }

    // Looks at the card's direct children and one level into any LinearLayout child.
    private fun findCardText(card: FrameLayout, t: String): TextView? {
        for (i in 0 until card.childCount) {
            val c = card.getChildAt(i)
            if (c is TextView && c.tag == t) return c
            if (c is LinearLayout) for (j in 0 until c.childCount) {
                val cc = c.getChildAt(j)
                if (cc is TextView && cc.tag == t) return cc
            }
        }
        return null
    }

    /** Text scales with the card: base sizes are authored at a 310px reference width and
     *  multiplied by (card width / 310). */
    private fun fitCardText(card: FrameLayout) {
        val wd = card.width
        // Width is 0 until the card is laid out, so this retries on the next frame rather than
        // setting the sizes to 0.
        if (wd == 0) { card.post { fitCardText(card) }; return }
        // For example, a card 620px wide gives s = 2, so the name is drawn at 60px and the
        // initials at 104px.
        val s = wd / 310f
        findCardText(card, "ini")?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 52f * s)
        findCardText(card, "name")?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * s)
        findCardText(card, "login")?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21f * s)
        findCardText(card, "coins")?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * s)
        findCardText(card, "rs")?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * s)
    }

    /** Rank-tile text scales with the tile width (855px reference). */
    private fun fitRowText(row: FrameLayout) {
        val wd = row.width
        if (wd == 0) { row.post { fitRowText(row) }; return }
        // The zone weights in rankRow add up to 855, so each zone's share of the tile matches the
        // row art at any width.
        val s = wd / 855f
        fitRowTextWalk(row) { t -> when (t.tag) {
            "rk" -> {
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * s) }
            "ini" -> {
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f * s) }
            "name" -> {
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * s) }
            "login" -> {
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * s) }
            "coins" -> {
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * s) }
            "rs" -> {
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f * s) }
        }
        }
    }

    private fun fitRowTextWalk(v: View, fn: (TextView) -> Unit) {
        if (v is TextView) fn(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) fitRowTextWalk(v.getChildAt(i), fn)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full screen: hide the system status bar, but reserve its real height (incl. the
        // display notch pad on newer devices) at the top so nothing is covered.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // Fill color for the status/cutout area.
        val panel = 0xFF757575.toInt()
        window.statusBarColor = panel; window.decorView.setBackgroundColor(panel)
        // The system status_bar_height dimension is looked up by name, so an id of 0 means it was
        // not found.
        val sbhId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // 24dp is the fallback when the platform status-bar dimension cannot be found.
        val statusH = if (sbhId > 0) resources.getDimensionPixelSize(sbhId) else dp(24)

        // Everything sits inside a ScrollView.
        val root = ScrollView(this).apply { setBackgroundColor(0xFF2A0A52.toInt()) }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(page)

        // Strip behind the status bar + notch.
        page.addView(View(this).apply {
            setBackgroundColor(panel)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, statusH)
        })

        // Full-width hero banner with a transparent back target in its top-left corner.
        val hero = FrameLayout(this)
        hero.addView(art(R.drawable.winners_hero))
        val back = View(this).apply {
            contentDescription = "Back"
            setOnClickListener { finish() }
         }
        // This 60dp square has no background, so only the hero art shows through it.
        back.layoutParams = FrameLayout.LayoutParams(dp(60), dp(60)).apply {
            leftMargin = dp(12); topMargin = dp(8)
        }
        hero.addView(back)
        page.addView(hero)

        // Content column.
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), 0, dp(10), dp(20))
        }
        page.addView(col)
        val podium = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM   // bottom-aligned so the larger 1st card stands raised
        }
        col.addView(podium)
        col.addView(art(R.drawable.lb_rankhead))
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(list)

        setContentView(root)

        // Instant paint from cache, then a background refresh; failures show a retry note.
        val cached = getSharedPreferences("sylarel_winners", MODE_PRIVATE).getString("board", null)
        // A corrupt cached board is ignored, and the network refresh below still runs.
        if (cached != null) try {
            val o = JSONObject(cached)
            winnerStats = o.optJSONObject("stats") ?: JSONObject()
            renderUsers(o.optJSONArray("users"), podium, list)
        } catch (_: Exception) {}
        // The fetch runs on every launch, even when the cache has already painted the board.
        loadRankings(col, podium, list, lilac)
    }

    private fun renderUsers(users: JSONArray?, podium: LinearLayout, list: LinearLayout) {
        users ?: return
        // Each entry must be a JSON object, otherwise getJSONObject throws.
        val us = (0 until users.length()).map { users.getJSONObject(it) }
        // Cleared first because this runs twice, once from the cache and again after the refresh,
        // and the rows must not be added twice.
        podium.removeAllViews(); list.removeAllViews()
        // Podium order: 2nd | 1st | 3rd.
        listOfNotNull(us.getOrNull(1), us.getOrNull(0), us.getOrNull(2)).forEach { u ->
            val rank = u.optInt("rank")
            val card = podiumCard(u, rank).apply { setOnClickListener { openWinner(u) } }
            // The 1st card gets weight 1.14 against 1 for the others. This makes it about 14%
            // wider, and with art that keeps its aspect ratio it is also taller.
            val lp = LinearLayout.LayoutParams(0, WRAP_CONTENT, if (rank == 1) 1.14f else 1f)
            lp.marginStart = dp(3); lp.marginEnd = dp(3)
            podium.addView(card, lp)
        }
        // The list holds ranks 4 to 20 at most, which is 17 rows after the podium.
        us.drop(3).take(17).forEachIndexed { i, u ->
            val row = rankRow(u)
            // Only the first seven list rows, by position, open the winner view.
            if (i < 7) row.setOnClickListener { openWinner(u) }
            list.addView(row)
        }
    }

    // Opens the winner view in CheersActivity with the winner's payout stats (0 when absent).
    private fun openWinner(u: JSONObject) {
        // A winner with no entry in stats gets 0 for every payout extra.
        val st = winnerStats.optJSONObject(u.optString("login_id"))
        startActivity(Intent(this, CheersActivity::class.java)
            .putExtra("mode", "winner")
            .putExtra("name", u.optString("name"))
            .putExtra("login_id", u.optString("login_id"))
            .putExtra("rank", u.optInt("rank"))
            .putExtra("coins", u.optLong("coins"))
            .putExtra("account_id", st?.optInt("account_id") ?: 0)
            .putExtra("withdrawn_coins", st?.optLong("withdrawn_coins") ?: 0L)
            .putExtra("withdrawn_count", st?.optInt("withdrawn_count") ?: 0)
            .putExtra("pending_coins", st?.optLong("pending_coins") ?: 0L))
    }

    /** Fetch the board; on failure show a note and retry every 10s. */
    private fun loadRankings(page: LinearLayout, podium: LinearLayout, list: LinearLayout, lilac: Int) {
        AdminClient(this).leaderboard { r ->
            runOnUiThread {
                val data = r.getOrNull()
                val users = data?.optJSONArray("users")
                // A successful fetch is cached even when its user list is empty.
                if (r.isSuccess) {
                    // Keep the stats and cache the whole board for the next launch.
                    data?.let { payload ->
                        winnerStats = payload.optJSONObject("stats") ?: JSONObject()
                        getSharedPreferences("sylarel_winners", MODE_PRIVATE).edit()
                            .putString("board", payload.toString()).apply()
                    }
                }
                // On an empty or failed result, any board already painted from the cache stays on
                // screen, with the note added beneath it.
                if (users == null || users.length() == 0) {
                    val msg = if (r.isFailure) "Could not load rankings - check connection. Retrying..."
                              else "No rankings yet"
                    var tvNote = page.findViewWithTag<TextView>("empty")
                    if (tvNote == null) {
                        tvNote = TextView(this).apply {
                            text = msg; textSize = 13f; setTextColor(lilac); tag = "empty"
                            gravity = Gravity.CENTER; setPadding(0, dp(30), 0, 0)
                        }
                        page.addView(tvNote)
                    }
                    // A note left by an earlier attempt takes this attempt's message.
                    tvNote.text = msg
                    // Only failures are retried. "No rankings yet" does not schedule another
                    // fetch, and no retry is queued once the activity is finishing.
                    if (r.isFailure && !isFinishing) page.postDelayed({ loadRankings(page, podium, list, lilac) }, 10_000)
                    return@runOnUiThread
                }
                // The note is removed once real users arrive, so a later successful retry clears
                // it.
                page.findViewWithTag<View>("empty")?.let { page.removeView(it) }
                renderUsers(users, podium, list)
            }
        }
    }

    private fun rankRow(u: JSONObject): FrameLayout {
        val frame = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(7) }
            addView(art(R.drawable.lb_row))
        }
        val rank = u.optInt("rank")
        val coins = u.optLong("coins")
        val ov = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        // Zones over the row art, weighted against its 855px width:
        // rank 145, initials 62, name/login 430, coins 178, empty right edge 40.
        val rankTv = tv("#" + rank, gold).apply { tag = "rk" }
        ov.addView(rankTv, LinearLayout.LayoutParams(0, MATCH_PARENT, 145f))
        val iniTv = tv(initials(u.optString("name")), white).apply { tag = "ini" }
        ov.addView(iniTv, LinearLayout.LayoutParams(0, MATCH_PARENT, 62f))
        val mid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, 0, 0)
        }
        mid.addView(tv(u.optString("name"), white).apply { tag = "name"; gravity = Gravity.START })
        mid.addView(tv(u.optString("login_id"), lilac, false).apply { tag = "login"; gravity = Gravity.START })
        ov.addView(mid, LinearLayout.LayoutParams(0, MATCH_PARENT, 430f))
        // Coins zone: coin icon + number, rupee line beneath, stacked and vertically centered.
        val cc = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(0, 0, dp(6), 0)
            val cn = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            cn.addView(ImageView(context).apply { setImageResource(R.drawable.lb_coin) },
                LinearLayout.LayoutParams(dp(15), dp(15)).apply { rightMargin = dp(4) })
            cn.addView(tv(indian(coins), gold).apply { tag = "coins" })
            addView(cn)
            addView(tv("= " + CoinMoney.rupees(coins), moneyGreen)
                .apply { tag = "rs" })
        }
        ov.addView(cc, LinearLayout.LayoutParams(0, MATCH_PARENT, 178f))
        // Empty spacer at the right edge of the row.
        ov.addView(View(this), LinearLayout.LayoutParams(0, MATCH_PARENT, 40f))
        frame.addView(ov)
        // Text sizes wait until the row has a width (see fitRowText).
        frame.post { fitRowText(frame) }
        return frame
    }
}
