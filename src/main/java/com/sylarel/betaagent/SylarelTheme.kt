/*
 * Holds the app's palette as ARGB Int constants and builds the drawables and button styles that
 * use it. Each button styler wraps a three-state StateListDrawable, built from rounded shapes, in
 * a RippleDrawable, then sets text color, minimum height and elevation. phaseColors maps each
 * capture phase to a paint and card color pair. icon and withIcon produce a tinted square drawable
 * and place it in front of a label. The object keeps no mutable state, so calls can come in any
 * order, and each styling call builds new drawables for its button.
 */
package com.sylarel.betaagent

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.widget.Button

/**
 * The app's shared colors, drawables and button styles.
 */
object SylarelTheme {
    /**
     * A hex literal with the top bit set does not fit in Int, so Kotlin reads it as Long; toInt
     * keeps the same 32 ARGB bits as a negative Int.
     */
    const val NAVY = 0xFF0B3158.toInt()
    const val PRIMARY = 0xFF037FEF.toInt()
    const val PRIMARY_PRESSED = 0xFF026AC9.toInt()
    const val BACKGROUND = 0xFFFFFFFF.toInt()
    const val CARD = 0xFFFFFFFF.toInt()
    const val TEXT = 0xFF09264D.toInt()
    const val TEXT_MUTED = 0xFF64748B.toInt()
    const val BLUE_CARD = 0xFFE7F4FD.toInt()
    const val PINK_CARD = 0xFFFFEAF3.toInt()
    const val YELLOW_CARD = 0xFFFEF5D6.toInt()
    const val DIVIDER = 0xFFE8E8E8.toInt()
    const val TABLE_BORDER = 0xFFEFF0F4.toInt()
    const val EXPORT_BORDER = 0xFFB06FDB.toInt()
    const val BORDER = 0xFFE4DAF7.toInt()
    const val LAVENDER = 0xFFF0E7FF.toInt()
    const val LAVENDER_CARD = 0xFFF3E7FF.toInt()
    const val ROW_ALT = 0xFFF6F7FB.toInt()
    const val ACCENT_TEXT = 0xFF6B3FA0.toInt()
    const val LINK_BLUE = 0xFF1F7BE0.toInt()
    const val AUTO_GREEN = 0xFF039B48.toInt()
    const val AUTO_GREEN_PRESSED = 0xFF028039.toInt()
    const val STOP_RED = 0xFFFB2D51.toInt()
    const val STOP_RED_PRESSED = 0xFFE0203F.toInt()
    const val DISABLED_FILL = 0xFFE2E7EF.toInt()
    const val DISABLED_TEXT = 0xFF718096.toInt()
    const val SOFT_PURPLE = 0xFFE9D5FF.toInt()
    const val SCAN_GREY = 0xFF5E6B71.toInt()
    const val HEADER_BAND = 0xFFF92E8A.toInt()
    const val HEADER_PINK = 0xFFF50368.toInt()
    const val SKY = 0xFFE8F1FF.toInt()
    const val PINK = 0xFFFCE7F3.toInt()
    const val PURPLE = 0xFF7900C9.toInt()
    const val SAVED_GREEN = 0xFF1A7E4A.toInt()
    const val SAVED_ICON = 0xFF019942.toInt()
    const val NOT_SAVED_ORANGE = 0xFFF08A24.toInt()
    const val DETECTED_BG = 0xFFE3EEFA.toInt()
    const val PANEL_BORDER = 0xFFE6E7EC.toInt()
    const val DETECTED_DIVIDER = 0xFFC3D5EA.toInt()
    const val NOTE_TEXT = 0xFF464F56.toInt()
    const val REVIEW_ORANGE = 0xFFFF8A00.toInt()
    /**
     * These six stops are spread evenly along the top-left to bottom-right diagonal by
     * gradientBorder.
     */
    private val BORDER_GRADIENT = intArrayOf(
        0xFF064BFF.toInt(), 0xFF8224E3.toInt(), 0xFFF000A8.toInt(),
        0xFFFF285D.toInt(), 0xFFFF8B00.toInt(), 0xFFFFF000.toInt(),
    )

    /** Colored status rim for the phase ([paint, card]). */
    fun phaseColors(phase: CapturePhase): Pair<Int, Int> = when (phase) {
        // ERROR and STOPPED return the same pair, and the two branches that join two phases give
        // each pair of phases one shared look.
        CapturePhase.ERROR -> 0xFFB42318.toInt() to 0xFFFDECEC.toInt()
        CapturePhase.PERMISSION_REQUIRED -> 0xFF8A5A00.toInt() to 0xFFFFF4DC.toInt()
        CapturePhase.STARTING, CapturePhase.WAITING_PERMISSION -> 0xFF146C2E.toInt() to 0xFFE6F6EA.toInt()
        CapturePhase.CAPTURING, CapturePhase.PAUSED -> 0xFF1D4F9A.toInt() to 0xFFE8F1FF.toInt()
        CapturePhase.STOPPED -> 0xFFB42318.toInt() to 0xFFFDECEC.toInt()
    }

    /**
     * With the default strokePx of 0 no outline is drawn, so the default stroke color is never
     * used.
     */
    fun rounded(fill: Int, radiusPx: Float, stroke: Int = 0, strokePx: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radiusPx
            if (strokePx > 0) setStroke(strokePx, stroke)
        }

    /**
     * The colors run left to right in the order PINK, LAVENDER, SKY.
     */
    fun softGradient(radiusPx: Float): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(PINK, LAVENDER, SKY),
        ).apply { cornerRadius = radiusPx }

    fun gradientBorder(radiusPx: Float): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, BORDER_GRADIENT).apply {
            cornerRadius = radiusPx
        }

    /** A tinted copy of a drawable, sized to a square of [sizePx]. */
    fun icon(context: Context, res: Int, color: Int, sizePx: Int): Drawable =
        context.getDrawable(res)!!.mutate().apply {
            // mutate gives this drawable its own state, so the tint does not reach other drawables
            // loaded from the same resource; the bounds are needed because ImageSpan draws the
            // drawable at its bounds.
            setTint(color)
            setBounds(0, 0, sizePx, sizePx)
        }

    /** The icon replaces the first of two leading spaces before the label. */
    fun withIcon(icon: Drawable, label: String): CharSequence =
        SpannableString("  $label").apply {
            // The span covers only index 0. For the label "Scan" the text is "  Scan": the icon
            // sits at 0, index 1 stays a space as a gap, and the label starts at 2.
            setSpan(ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    private fun states(normal: Drawable, pressed: Drawable, disabled: Drawable):
        StateListDrawable = StateListDrawable().apply {
        // StateListDrawable uses the first state that matches, so disabled must come before
        // pressed and the empty catch-all must come last; a pressed disabled button shows the
        // disabled shape.
        addState(intArrayOf(-android.R.attr.state_enabled), disabled)
        addState(intArrayOf(android.R.attr.state_pressed), pressed)
        addState(intArrayOf(), normal)
    }

    /**
     * The disabled entry comes first, so the empty set only matches enabled buttons.
     */
    private fun textStates(normal: Int): ColorStateList = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(DISABLED_TEXT, normal),
    )

    fun stylePrimary(b: Button, radiusPx: Float, minHeightPx: Int, elevationPx: Float) {
        // The ripple has no mask layer and draws over the rounded state drawable behind it.
        b.background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            states(rounded(PRIMARY, radiusPx), rounded(PRIMARY_PRESSED, radiusPx),
                rounded(DISABLED_FILL, radiusPx)),
            null,
        )
        b.setTextColor(textStates(0xFFFFFFFF.toInt()))
        // Passing the current typeface keeps its family and only adds bold.
        b.setTypeface(b.typeface, Typeface.BOLD)
        b.minHeight = minHeightPx
        // This style keeps the default state list animator, unlike the other stylers, which clear
        // it and set elevation to 0.
        b.elevation = elevationPx
    }

    fun styleSecondary(
        b: Button,
        radiusPx: Float,
        strokePx: Int,
        minHeightPx: Int,
        textColor: Int = ACCENT_TEXT,
        stroke: Int = SOFT_PURPLE,
    ) {
        // Pressed swaps the fill to LAVENDER and keeps the stroke. Disabled keeps the stroke width
        // but draws it in DISABLED_FILL, so the outline merges with the fill.
        b.background = RippleDrawable(
            ColorStateList.valueOf(0x22A78BFA),
            states(rounded(CARD, radiusPx, stroke, strokePx),
                rounded(LAVENDER, radiusPx, stroke, strokePx),
                rounded(DISABLED_FILL, radiusPx, DISABLED_FILL, strokePx)),
            null,
        )
        b.setTextColor(textStates(textColor))
        b.setTypeface(b.typeface, Typeface.BOLD)
        b.minHeight = minHeightPx
        // Clearing the animator stops the default press animation from changing elevation, so the
        // 0 set below stays in effect.
        b.stateListAnimator = null
        b.elevation = 0f
    }

    fun styleStop(b: Button, radiusPx: Float, minHeightPx: Int) {
        // The disabled layer reuses STOP_RED, and the text color is a plain Int, not a state list,
        // so a disabled stop button looks the same as an enabled one.
        b.background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            states(rounded(STOP_RED, radiusPx), rounded(STOP_RED_PRESSED, radiusPx),
                rounded(STOP_RED, radiusPx)),
            null,
        )
        b.setTextColor(0xFFFFFFFF.toInt())
        b.setTypeface(b.typeface, Typeface.BOLD)
        b.minHeight = minHeightPx
        b.stateListAnimator = null
        b.elevation = 0f
    }

    /** The green auto-contact button. */
    fun styleAuto(b: Button, radiusPx: Float, minHeightPx: Int) {
        // This follows the styleStop pattern but does not set a bold typeface, so the button keeps
        // its current text style.
        b.background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            states(rounded(AUTO_GREEN, radiusPx), rounded(AUTO_GREEN_PRESSED, radiusPx),
                rounded(AUTO_GREEN, radiusPx)),
            null,
        )
        b.setTextColor(0xFFFFFFFF.toInt())
        b.minHeight = minHeightPx
        b.stateListAnimator = null
        b.elevation = 0f
    }
}
