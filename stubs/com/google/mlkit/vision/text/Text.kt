// Stand-in for ML Kit's recognised-text result (com.google.mlkit.vision.text.Text), which no
// registry here serves: only the members this app reads. TextRecognizer (stubs) builds it from
// tesseract's word boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val elements: List<Element>, val boundingBox: Rect?)
    class Element(val text: String, val symbols: List<Symbol>)
    class Symbol(val text: String, val confidence: Float, val boundingBox: Rect?)
}
