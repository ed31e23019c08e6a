package com.sylarel.betaagent

/** A recognized glyph with its confidence and bounding-box width. */
data class OcrGlyph(val text: String, val confidence: Float, val width: Int)
