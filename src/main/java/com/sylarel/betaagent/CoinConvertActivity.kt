/*
 * Builds a coin conversion screen entirely in code: a gradient FrameLayout root holding two soft
 * glow views and a scrolling column with a header, a balance card, a group promo card and a table
 * of winner tiers. onCreate builds every view first, keeping the balance text, rupee text and
 * countdown chip in fields, and only then calls loadBalance and loadCountdown. Those two ask
 * AdminClient for the profile and the offers and write their results into the kept views inside
 * runOnUiThread. The tier table and the rate lines are fixed strings, and the withdraw button
 * opens WithdrawActivity. Every size goes through dp, which turns dp values into pixels.
 */
package com.sylarel.betaagent

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale
import kotlin.math.ceil
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Full-screen coin conversion — gold glass balance card, group promo and
 * winner tiers, built as a native dp layout.
 */
class CoinConvertActivity : Activity() {

    /**
     * Assigned while balanceCard runs inside onCreate, then rewritten by loadBalance; reading it
     * before balanceCard has run throws, because it is lateinit.
     */
    private lateinit var balanceView: TextView
    /**
     * Set by loadBalance to "= " plus the CoinMoney.rupees text on success, and cleared to empty
     * on failure.
     */
    private lateinit var rupeeView: TextView
    /**
     * Created hidden in winnersCard; only loadCountdown gives it text and makes it visible.
     */
    private lateinit var countdownChip: TextView

    /**
     * Every field is a display string, and nothing in this class parses or computes with them.
     */
    private data class Tier(val rank: Int, val coins: String, val rate: String, val cash: String)
    /**
     * Each cash value equals coins times rate, for example 18,000 × 0.56 = 10,080, and the list
     * order sets the order in which winnersCard adds the rows.
     */
    private val tiers = listOf(
        Tier(1, "3,000", "× 0.30", "₹900"),
        Tier(2, "6,000", "× 0.35", "₹2,100"),
        Tier(3, "12,000", "× 0.50", "₹6,000"),
        Tier(4, "18,000", "× 0.56", "₹10,080"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * The root is a FrameLayout so the glows and the ScrollView can overlap; children added
         * later are drawn on top of earlier ones.
         */
        val root = FrameLayout(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF3A0A63.toInt(), 0xFF6A1B9A.toInt(), 0xFF8E24AA.toInt(), 0xFF311B92.toInt()),
            )
        }

        // Ambient glows behind the cards.
        root.addView(glow(0x29FFD54F, dp(420), dp(300)).apply {
            // The glow's drawn size comes from these layout params; the w passed to glow above
            // only sets the gradient radius, so both must change together.
            layoutParams = FrameLayout.LayoutParams(dp(420), dp(300)).apply {
                // Negative margins push the glow 60dp past the left edge and 40dp above the top,
                // so only part of it shows.
                leftMargin = -dp(60); topMargin = -dp(40)
            }
        })
        root.addView(glow(0x59BA68FF, dp(500), dp(380)).apply {
            layoutParams = FrameLayout.LayoutParams(dp(500), dp(380)).apply {
                // With TOP|END gravity, the negative right margin lets this glow bleed 140dp off
                // the right edge, starting 140dp below the top.
                gravity = Gravity.TOP or Gravity.END
                rightMargin = -dp(140); topMargin = dp(140)
            }
        })

        /**
         * Added after both glows, so the scrolling content draws over them.
         */
        root.addView(ScrollView(this).apply {
            // Stretches the inner column to at least the screen height when the content is
            // shorter.
            isFillViewport = true
            addView(LinearLayout(this@CoinConvertActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(24))
                addView(LinearLayout(this@CoinConvertActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(this@CoinConvertActivity).apply {
                        text = "‹"; textSize = 30f; setTextColor(Color.WHITE)
                        setPadding(0, 0, dp(10), 0)
                        // The back arrow closes this activity and returns to whatever started it.
                        setOnClickListener { finish() }
                    })
                    addView(TextView(this@CoinConvertActivity).apply {
                        text = "SYLAREL Coin Conversion"; textSize = 17f
                        setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
                    })
                })
                // The card order here is the on-screen order; each card sets its own top margin
                // for spacing.
                addView(balanceCard())
                addView(groupPromoCard())
                addView(winnersCard())
            })
        })
        /**
         * The loads run after the views exist because their callbacks write to the lateinit view
         * fields.
         */
        setContentView(root)
        loadBalance()
        loadCountdown()
    }

    /**
     * A view whose oval background has a radial gradient with a radius of half of w, given in
     * pixels.
     */
    private fun glow(argb: Int, w: Int, h: Int) = View(this).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; gradientType = GradientDrawable.RADIAL_GRADIENT
            setGradientCenter(0.5f, 0.5f); gradientRadius = w / 2f
            // The second color keeps the same RGB with alpha masked to zero, so the glow fades to
            // fully transparent at its edge.
            colors = intArrayOf(argb, argb and 0xFFFFFF)
        }
    }

    /**
     * The topMargin argument is in dp and is converted here; for example, card(18) sets a top
     * margin of dp(18) pixels.
     */
    private fun card(topMargin: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xD93C0A5F.toInt(), 0xE6280846.toInt()),
        ).apply {
            cornerRadius = dp(18).toFloat()
            setStroke(dp(1), 0xCCFFD54F.toInt())
        }
        // The elevation lifts the card above the glows and adds a shadow.
        elevation = dp(8).toFloat()
        // The card spans the width and takes the height of its content.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { this.topMargin = dp(topMargin) }
    }

    /**
     * Besides building the card, this assigns balanceView and rupeeView, so it must run before
     * loadBalance.
     */
    private fun balanceCard() = card(18).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(16), dp(26), dp(16), dp(22))

        // Coin with gold rim + 1
        addView(FrameLayout(this@CoinConvertActivity).apply {
            layoutParams = LinearLayout.LayoutParams(dp(64), dp(64))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; gradientType = GradientDrawable.RADIAL_GRADIENT
                // The highlight sits up and to the left of center, and the 32dp radius is half of
                // the 64dp coin.
                setGradientCenter(0.35f, 0.3f); gradientRadius = dp(32).toFloat()
                colors = intArrayOf(0xFFFFF3C4.toInt(), 0xFFFFD54F.toInt(), 0xFFF9A825.toInt(), 0xFFB8860B.toInt())
            }
            elevation = dp(4).toFloat()
            addView(View(this@CoinConvertActivity).apply {
                layoutParams = FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // A dashed ring of 4dp dashes and 3dp gaps, 48dp wide, leaving an 8dp band of
                    // the coin face on each side.
                    setStroke(dp(1), 0x80A05C00.toInt(), dp(4).toFloat(), dp(3).toFloat())
                }
            })
            addView(TextView(this@CoinConvertActivity).apply {
                text = "1"; textSize = 28f; setTextColor(0xFFA05C00.toInt())
                setTypeface(typeface, Typeface.BOLD)
                layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
            })
        })

        addView(TextView(this@CoinConvertActivity).apply {
            text = "TOTAL COIN BALANCE"; textSize = 11.5f; setTextColor(0xD9FFFFFF.toInt())
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.18f; gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(2))
        })
        balanceView = TextView(this@CoinConvertActivity).apply {
            // The ellipsis shows until loadBalance answers; no text color is set here, and
            // goldText only runs on success.
            text = "…"; textSize = 40f; setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.02f; gravity = Gravity.CENTER
        }
        addView(balanceView)

        rupeeView = TextView(this@CoinConvertActivity).apply {
            // Starts empty, so nothing shows under the balance until a successful load.
            text = ""; textSize = 22f; setTextColor(0xFF69F0AE.toInt())
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
        }
        addView(rupeeView)

        addView(TextView(this@CoinConvertActivity).apply {
            // This rate text is fixed and is not derived from CoinMoney, so a rate change must be
            // made in both places.
            text = "1 coin = ₹0.30  ·  100 coins = ₹30  ·  1,000 coins = ₹300"
            textSize = 11.5f; setTextColor(0xBFFFFFFF.toInt()); gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        })

        addView(View(this@CoinConvertActivity).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply { topMargin = dp(16) }
            setBackgroundColor(0x59FFD54F)
        })

        addView(LinearLayout(this@CoinConvertActivity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(0, dp(14), 0, 0)
            addView(TextView(this@CoinConvertActivity).apply {
                text = "Convert Coins Into Cash"; textSize = 14f
                setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(this@CoinConvertActivity).apply {
                text = "Rate: 1 coin = ₹0.30 (30 paise). Withdrawals go to Supreme Admin for approval, then pay to your UPI."
                textSize = 12f; setTextColor(0xBFFFFFFF.toInt()); setPadding(0, dp(6), 0, 0)
            })
            addView(TextView(this@CoinConvertActivity).apply {
                text = "WITHDRAW CASH"; textSize = 13.5f; setTextColor(0xFF3A2100.toInt())
                setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.08f; gravity = Gravity.CENTER
                setPadding(0, dp(13), 0, dp(13))
                background = GradientDrawable().apply { setColor(0xFFFFD54F.toInt()); cornerRadius = dp(26).toFloat() }
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) }
                // Opens WithdrawActivity on top of this one without finishing it, so going back
                // returns here.
                setOnClickListener { startActivity(Intent(this@CoinConvertActivity, WithdrawActivity::class.java)) }
            })
        })
    }

    /**
     * Uses the same background, elevation and width as card(), but is built inline with a 14dp top
     * margin.
     */
    private fun groupPromoCard() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(18), dp(16), dp(18))
        background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xD93C0A5F.toInt(), 0xE6280846.toInt()),
        ).apply { cornerRadius = dp(18).toFloat(); setStroke(dp(1), 0xCCFFD54F.toInt()) }
        elevation = dp(8).toFloat()
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) }
        addView(TextView(this@CoinConvertActivity).apply {
            // Title color comes from darkGoldText.
            text = "👥 Group बनाओ, ज़्यादा पैसा कमाओ"; textSize = 29f
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.02f; gravity = Gravity.CENTER
            darkGoldText(this)
        })
        addView(TextView(this@CoinConvertActivity).apply {
            text = "This rates only for female creators."
            textSize = 12f; setTextColor(0xCCFFFFFF.toInt())
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.03f
            gravity = Gravity.CENTER; setPadding(0, dp(7), 0, 0)
        })
    }

    /**
     * Sets the same gold color that goldText uses.
     */
    private fun darkGoldText(tv: TextView) {
        tv.setTextColor(0xFFFFD54F.toInt())
    }

    /**
     * Also assigns countdownChip, so it must run before loadCountdown.
     */
    private fun winnersCard() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(18), dp(14), dp(16))
        background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xD93C0A5F.toInt(), 0xE6280846.toInt()),
        ).apply { cornerRadius = dp(18).toFloat(); setStroke(dp(1), 0xCCFFD54F.toInt()) }
        elevation = dp(8).toFloat()
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) }

        addView(TextView(this@CoinConvertActivity).apply {
            text = "5 DAYS TASK WINNERS"; textSize = 25f
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.14f; gravity = Gravity.CENTER
            goldText(this, true)
        })
        addView(TextView(this@CoinConvertActivity).apply {
            text = "COMPLETE THE COIN TARGET  ·  YOUR RATE INCREASES"
            textSize = 10f; setTextColor(0xB3FFFFFF.toInt()); letterSpacing = 0.12f
            gravity = Gravity.CENTER; setPadding(0, dp(4), 0, dp(12))
        })
        // Countdown chip — hidden until loadCountdown fills it.
        countdownChip = TextView(this@CoinConvertActivity).apply {
            // GONE rather than INVISIBLE, so the hidden chip takes no space and the header row
            // sits right under the subtitle.
            visibility = View.GONE
            textSize = 13.5f; setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.1f
            setTextColor(0xFF3A2100.toInt()); gravity = Gravity.CENTER
            setPadding(dp(18), dp(7), dp(18), dp(8))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFFFFF3C4.toInt(), 0xFFFFD54F.toInt(), 0xFFFFB300.toInt()),
            ).apply { cornerRadius = dp(20).toFloat(); setStroke(dp(1), 0xFF8D6200.toInt()) }
            elevation = dp(4).toFloat()
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                // The negative top margin pulls the chip 4dp up toward the subtitle above it.
                gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(12); topMargin = -dp(4)
            }
        }
        addView(countdownChip)

        addView(headerRow())
        // One tierRow is added for each entry in tiers, in list order.
        tiers.forEach { addView(tierRow(it)) }

        addView(TextView(this@CoinConvertActivity).apply {
            textSize = 10.5f; gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0)
            text = TextUtils.concat(
                SpannableString("Jitna zyada task complete — ").apply {
                    // Each span covers its whole piece, and TextUtils.concat keeps the spans, so
                    // the first half is dim white and the second half is bold gold.
                    setSpan(ForegroundColorSpan(0xA6FFFFFF.toInt()), 0, length, 0)
                },
                SpannableString("utni zyada coin rate").apply {
                    setSpan(ForegroundColorSpan(0xFFFFD54F.toInt()), 0, length, 0)
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                },
            )
        })
    }

    /**
     * The header weights match the coin and rate column weights in tierRow, so the labels sit over
     * their columns.
     */
    private fun headerRow() = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6), 0, dp(6), dp(6))
        // The w argument picks the layout: 0 gives a fixed 34dp width, a negative value wraps
        // content and right-aligns the text, and a positive value is a layout weight.
        fun th(label: String, w: Float) = TextView(this@CoinConvertActivity).apply {
            text = label; textSize = 10f; setTextColor(0xFFFFD54F.toInt())
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.15f
            layoutParams = when {
                w == 0f -> LinearLayout.LayoutParams(dp(34), WRAP_CONTENT)
                w < 0f -> LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                else -> LinearLayout.LayoutParams(0, WRAP_CONTENT, w)
            }
            if (w < 0f) gravity = Gravity.END
        }
        addView(th("#", 0f)); addView(th("COINS", 1.2f))
        // CASH gets -1f, so it wraps like the cash chip in each row and is aligned to the end.
        addView(th("RATE", 0.9f)); addView(th("CASH", -1f))
    }

    /**
     * Builds one row with four columns: a 26dp rank circle, a coins column with weight 1.2, a rate
     * column with weight 0.9, and a cash chip sized to its content.
     */
    private fun tierRow(t: Tier) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6), dp(10), dp(6), dp(10))
        background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0x1AFFFFFF, 0x0DFFFFFF),
        ).apply { cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0x4DFFD54F) }
        // The 8dp bottom margin separates stacked rows.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }

        // Rank — gold circle
        addView(FrameLayout(this@CoinConvertActivity).apply {
            layoutParams = LinearLayout.LayoutParams(dp(26), dp(26))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; gradientType = GradientDrawable.RADIAL_GRADIENT
                // The 13dp radius is half of the 26dp circle, with the highlight off center like
                // the big coin.
                setGradientCenter(0.35f, 0.3f); gradientRadius = dp(13).toFloat()
                colors = intArrayOf(0xFFFFE9A3.toInt(), 0xFFFFB300.toInt(), 0xFFB8860B.toInt())
            }
            addView(TextView(this@CoinConvertActivity).apply {
                text = t.rank.toString(); textSize = 12.5f; setTextColor(0xFF3A2100.toInt())
                setTypeface(typeface, Typeface.BOLD)
                layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
            })
        })
        // Coins
        addView(LinearLayout(this@CoinConvertActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, 0, 0)
            // This weight must stay in step with the COINS weight in headerRow.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.2f)
            addView(View(this@CoinConvertActivity).apply {
                layoutParams = LinearLayout.LayoutParams(dp(13), dp(13))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; gradientType = GradientDrawable.RADIAL_GRADIENT
                    setGradientCenter(0.35f, 0.3f); gradientRadius = dp(7).toFloat()
                    colors = intArrayOf(0xFFFFF3C4.toInt(), 0xFFFFD54F.toInt(), 0xFF8D6200.toInt())
                }
            })
            addView(TextView(this@CoinConvertActivity).apply {
                text = t.coins; textSize = 16f; setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(5), 0, 0, 0); goldText(this)
            })
        })
        // Rate
        addView(TextView(this@CoinConvertActivity).apply {
            text = t.rate; textSize = 17f; setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.03f
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.9f)
            goldText(this)
        })
        // Cash — green chip
        addView(TextView(this@CoinConvertActivity).apply {
            text = t.cash; textSize = 15.5f; setTextColor(0xFF04370F.toInt())
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.02f; gravity = Gravity.CENTER
            setPadding(dp(10), dp(7), dp(10), dp(9))
            // Each row gets a new drawable from cashChip, so no two chips share one background
            // instance.
            background = cashChip()
        })
    }

    /**
     * Stacks three layers: a dark green base, a gradient face and a dashed inner seam.
     */
    private fun cashChip(): LayerDrawable {
        val r = dp(10).toFloat()
        val shadow = GradientDrawable().apply { setColor(0xFF0A5C24.toInt()); cornerRadius = r }
        val face = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFFC8F7C5.toInt(), 0xFF7EE787.toInt(), 0xFF34C759.toInt()),
        ).apply { cornerRadius = r; setStroke(dp(1), 0xFF0D7A2F.toInt()) }
        val seam = GradientDrawable().apply {
            cornerRadius = dp(7).toFloat()
            setStroke(dp(1), 0x7304370F, dp(5).toFloat(), dp(3).toFloat())
        }
        return LayerDrawable(arrayOf<Drawable>(shadow, face, seam)).apply {
            // The shadow is inset 4dp from the top and the face 4dp from the bottom, so a 4dp
            // strip of the base shows under the face.
            setLayerInset(0, 0, dp(4), 0, 0)   // shadow below
            setLayerInset(1, 0, 0, 0, dp(4))   // face
            // The seam's 8dp bottom inset is the face's 4dp offset plus a 4dp margin, which keeps
            // the seam inside the face on all sides.
            setLayerInset(2, dp(4), dp(4), dp(4), dp(8)) // inner seam
        }
    }

    /**
     * Only sets the gold text color; glow does not change the result.
     */
    private fun goldText(tv: TextView, glow: Boolean = false) {
        tv.setTextColor(0xFFFFD54F.toInt())
    }

    /**
     * On success, shows the coin count and its rupee text; on failure, shows a dash.
     */
    private fun loadBalance() {
        AdminClient(this).profile { result ->
            runOnUiThread {
                result.onSuccess { p ->
                    val totals = p.optJSONObject("totals") ?: JSONObject()
                    // Reads lifetime_saved, falling back to creators and then 0; a missing totals
                    // object becomes an empty one, so the balance shows "0".
                    val coins = totals.optLong("lifetime_saved", totals.optLong("creators", 0))
                    // Locale.US fixes the grouping separator, so 12345 shows as "12,345" on any
                    // device.
                    balanceView.text = String.format(Locale.US, "%,d", coins)
                    goldText(balanceView, false)
                    rupeeView.text = "= " + CoinMoney.rupees(coins)
                }
                // On failure, balanceView keeps its default color, because goldText only runs in
                // the success branch.
                result.onFailure { balanceView.text = "—"; rupeeView.text = "" }
            }
        }
    }

    /** Fills the countdown chip with the days left in the offer window. */
    private fun loadCountdown() {
        // Any failure, missing offers array or unusable end time returns early, leaving the chip
        // hidden.
        AdminClient(this).offers { result ->
            runOnUiThread {
                val body = result.getOrNull() ?: return@runOnUiThread
                val arr = body.optJSONArray("offers") ?: return@runOnUiThread
                // Uses the server's time when the body has it and the device clock otherwise, so
                // the day count relies on the server clock when possible.
                val serverNow = body.optLong("server_time", System.currentTimeMillis())
                // Offers whose ends_at is missing or JSON null are dropped; the sequence is lazy
                // and is walked again if no task offer is found.
                val candidates = (0 until arr.length()).asSequence()
                    .map { arr.getJSONObject(it) }
                    .filter { !it.isNull("ends_at") }
                // A task offer wins; otherwise the first offer with an end time.
                val best = candidates.firstOrNull { it.optString("kind") == "task" } ?: candidates.firstOrNull()
                // A missing best offer or a missing ends_at gives 0, which the next check rejects.
                val endsAt = best?.optLong("ends_at", 0L) ?: 0L
                if (endsAt <= 0L) return@runOnUiThread
                // The remaining milliseconds are divided by 8.64e7 (ms per day) and rounded up, so
                // 1.5 days left shows "2 DAYS LEFT" and 0.2 days shows "1 DAYS LEFT". Only the exact
                // end gives 0.
                val days = ceil((endsAt - serverNow) / 8.64e7).toLong()
                // Any time past the end returns here, even when ceil rounds it up to 0.
                if (endsAt < serverNow) return@runOnUiThread // window already over
                // Once the window is open, the only value that satisfies days <= 0 is 0.
                countdownChip.text = if (days <= 0) "LAST DAY" else "$days DAYS LEFT"
                // The chip becomes visible only here, after a future or current end time has been
                // found.
                countdownChip.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Multiplies by the screen density and truncates, so at a density of 2.75, dp(13) = 35.75
     * becomes 35 pixels; negative inputs give negative pixels for the negative margins above.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
