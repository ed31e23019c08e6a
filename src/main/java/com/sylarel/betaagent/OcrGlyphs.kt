package com.sylarel.betaagent

import com.google.mlkit.vision.text.Text

/**
 * Line text plus flagging of glued glyphs on address-looking lines: a
 * word-initial letter read with low confidence and at least as wide as the
 * median of the word's other glyphs is replaced by [GLUED_MARK].
 */
object OcrGlyphs {

    /** Invisible separator marking a removed glued glyph. */
    const val GLUED_MARK = '\u2063'
    /** Confidence below which a first glyph may be glued. */
    private const val MAX_GLYPH_CONFIDENCE = 0.30f
    /** Minimum first-glyph width relative to the median of the rest of the word. */
    private const val MIN_WIDTH_RATIO = 1.0

    /**
     * Case-insensitive. Any @ or one of these mail names makes a line address-like.
     */
    private val ADDRESS_LINE =
        Regex("(?i)@|gmail|yahoo|outlook|hotmail|icloud|rediffmail|protonmail")

    /** The line's text, cleaned using the per-glyph evidence. */
    fun lineText(line: Text.Line): String {
        // A glyph without a bounding box gets width 0. A zero median then disables the glued
        // check.
        val words = line.elements.map { element ->
            element.symbols.map { symbol ->
                OcrGlyph(
                    text = symbol.text,
                    confidence = symbol.confidence,
                    width = symbol.boundingBox?.width() ?: 0,
                )
            }
        }
        return cleanLine(line.text, words)
    }

    /**
     * On address-looking lines, replaces the first glyph of each glued word
     * with [GLUED_MARK]; other lines are returned unchanged.
     */
    fun cleanLine(text: String, words: List<List<OcrGlyph>>): String {
        if (!ADDRESS_LINE.containsMatchIn(text)) return text
        var out = text
        words.filter(::isGluedGlyph).forEach { word ->
            val joined = word.joinToString(separator = "") { g -> g.text }
            // For glued glyphs x,a,b,c, joined is "xabc" and afterMark is "abc". The mark stays where
            // x was.
            val afterMark = joined.drop(word[0].text.length)
            // Only the first occurrence is replaced. If the joined glyphs do not appear in the
            // text, the line is left unchanged.
            out = out.replaceFirst(joined, GLUED_MARK + afterMark)
        }
        return out
    }

    /**
     * A word of three or more glyphs whose first glyph is a single letter with
     * confidence below [MAX_GLYPH_CONFIDENCE] and a width of at least
     * [MIN_WIDTH_RATIO] times the median width of the remaining glyphs.
     */
    private fun isGluedGlyph(word: List<OcrGlyph>): Boolean =
        word.size >= 3 &&
            word[0].text.length == 1 &&
            word[0].text[0].isLetter() &&
            word[0].confidence < MAX_GLYPH_CONFIDENCE &&
            word[0].width.let { w ->
                val widths = word.drop(1).map { it.width }.sorted()
                // Upper median of the remaining glyphs, of which there are at least two. Widths
                // 8,10,12,14 give 12.
                val median = widths[widths.size / 2]
                // With a ratio of 1.0, a first glyph of width 12 against a median of 12 qualifies.
                median > 0 && w >= median * MIN_WIDTH_RATIO
            }
}
