package com.sylarel.betaagent

/** A recognized text line plus bounds, reconstructed into reading order. */
data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Integer division rounds down: top 10 and bottom 25 give 17.
     */
    val centerY: Int get() = (top + bottom) / 2
}
