/*
 * Shows one winner's card built in code from intent extras, and closes at once for any other mode.
 * The photo circle and text rows stack in a centred column on a purple gradient inside a
 * ScrollView. Missing extras show as empty text or zero, and coin amounts go through CoinMoney
 * both as grouped counts and as rupee values. The photo is loaded afterwards on a background
 * thread.
 */
package com.sylarel.betaagent

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** A winner's card, opened from WinnersActivity with mode "winner": name, login id, rank, coins
 *  and their rupee value, the payout figures, and the server photo where there is one. */
class CheersActivity : Activity() {

    private val GOLD = 0xFFFFD54F.toInt()
    private val WHITE = 0xFFFFFFFF.toInt()
    private val LILAC = 0xFFCE93D8.toInt()

    /**
     * Converts dp to pixels and rounds down; for example, 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun label(text: String, size: Float, color: Int, bold: Boolean = true) = TextView(this).apply {
        setText(text); textSize = size; setTextColor(color); gravity = Gravity.CENTER
        if (bold) setTypeface(null, Typeface.BOLD)
        setPadding(0, dp(4), 0, dp(4))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getStringExtra("mode") != "winner") { finish(); return }
        val name = intent.getStringExtra("name").orEmpty()
        val coins = intent.getLongExtra("coins", 0L)
        // Zero when the extra is missing, which skips the photo fetch below.
        val accountId = intent.getIntExtra("account_id", 0)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(28), dp(20), dp(28))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF2A0E4F.toInt(), 0xFF4A1A7A.toInt()))
        }
        val photo = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(96), dp(96))
            // Filled with the LILAC oval, which stays as the placeholder when no photo loads.
            background = GradientDrawable().apply { setColor(LILAC); shape = GradientDrawable.OVAL }
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        root.addView(photo)
        root.addView(label("CONGRATULATIONS", 14f, GOLD).apply { letterSpacing = 0.1f })
        root.addView(label(name, 22f, WHITE))
        root.addView(label("@" + intent.getStringExtra("login_id").orEmpty(), 13f, LILAC, bold = false))
        root.addView(label("Rank #${intent.getIntExtra("rank", 0)}", 18f, GOLD))
        root.addView(label("${CoinMoney.indian(coins)} coins  ·  ${CoinMoney.rupees(coins)}", 16f, WHITE))
        val withdrawn = intent.getLongExtra("withdrawn_coins", 0L)
        root.addView(label("Withdrawn: ${CoinMoney.indian(withdrawn)} coins (${CoinMoney.rupees(withdrawn)}) " +
            "in ${intent.getIntExtra("withdrawn_count", 0)} payout(s)", 13f, WHITE, bold = false))
        val pending = intent.getLongExtra("pending_coins", 0L)
        root.addView(label("Pending: ${CoinMoney.indian(pending)} coins (${CoinMoney.rupees(pending)})", 13f, WHITE, bold = false))
        // fillViewport lets a short card fill the screen, while a long one scrolls.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })

        // The photo comes from the server (or its cache) off the main thread.
        if (accountId > 0) Thread {
            val bmp = AdminClient(this).photoCached(accountId)
            // The bitmap is set on the UI thread because views may only be touched there; a null
            // result leaves the lilac circle.
            if (bmp != null) runOnUiThread { photo.setImageBitmap(bmp) }
        }.start()
    }
}
