package com.sylarel.betaagent

import kotlin.math.abs

/**
 * Pure, Android-free analysis of a downscaled frame (a grid of ARGB samples).
 */
object FrameInspector {

    /** True when the frame is a uniform colour. */
    fun isBlank(samples: IntArray, tolerance: Int = 12): Boolean {
        // An empty sample grid counts as blank.
        if (samples.isEmpty()) return true
        var min = 255
        var max = 0
        for (c in samples) {
            // Integer Rec. 601 luma weights in thousandths; alpha is ignored. For example, pure
            // red gives 255*299/1000 = 76 and white gives 255.
            val y = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
            if (y < min) min = y
            if (y > max) max = y
        }
        // With the default tolerance of 12, a luma range of 100..112 is blank and 100..113 is not.
        return max - min <= tolerance
    }

    /** Number of cells whose brightness moved more than [threshold] between the two frames. */
    fun changedCells(previous: IntArray?, current: IntArray, threshold: Int = 16): Int {
        // With no earlier frame, or a grid of a different size, every cell counts as changed.
        if (previous == null || previous.size != current.size) return current.size
        var n = 0
        // A difference exactly equal to the threshold does not count.
        for (i in current.indices) if (abs(luma(previous[i]) - luma(current[i])) > threshold) n++
        return n
    }

    private fun luma(c: Int): Int =
        (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
}
