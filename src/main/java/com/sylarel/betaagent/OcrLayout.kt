package com.sylarel.betaagent

import kotlin.math.abs

/**
 * Reconstructs reading order from OCR lines: rows top-to-bottom, lines
 * left-to-right inside a row.
 */
object OcrLayout {

    fun readingOrder(lines: List<OcrLine>): String {
        val rows = mutableListOf<MutableList<OcrLine>>()
        for (line in lines.filter { it.text.isNotBlank() }.sortedBy { it.top }) {
            val row = rows.lastOrNull()
            val tolerance = ((line.bottom - line.top) / 2).coerceAtLeast(1)
            // Lines are compared with the row's first line, so a row cannot drift downward line by
            // line.
            if (row != null && abs(row.first().centerY - line.centerY) <= tolerance) {
                row.add(line)
            } else {
                rows.add(mutableListOf(line))
            }
        }
        return rows.joinToString("\n") { row ->
            row.sortedBy { it.left }.joinToString("\n") { it.text.trim() }
        }
    }
}
