// Stand-in for ML Kit's text recogniser (com.google.mlkit.vision.text.TextRecognition and
// TextRecognizer), which no registry here serves: it hands the bitmap to Debian's tesseract
// (`tesseract img.png - tsv`, package tesseract-ocr) on a worker thread and builds the Text
// blocks, lines, elements and symbols from tesseract's word rows. Tesseract reads words, so each
// word's box is split evenly into one symbol per character, with the word's confidence / 100.
// Only the members this app calls.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        val png = File.createTempFile("ocr", ".png")
        png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        worker.execute { task.complete(runCatching { recognize(png) }.also { png.delete() }) }
        return task
    }

    private fun recognize(png: File): Text {
        val process = ProcessBuilder("tesseract", png.path, "-", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
            .start()
        val rows = process.inputStream.bufferedReader().readLines()
        if (process.waitFor() != 0) throw IOException("tesseract failed")
        // Columns: level page block par line word left top width height conf text; words are level 5.
        val words = rows.drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.values.map { block ->
            Text.TextBlock(block.groupBy { "${it[3]}.${it[4]}" }.values.map { line ->
                val elements = line.map(::element)
                val box = Rect(elements.first().box).apply { elements.forEach { union(it.box) } }
                Text.Line(line.joinToString(" ") { it[11] }, elements.map { it.element }, box)
            })
        }
        return Text(blocks.joinToString("\n") { b -> b.lines.joinToString("\n") { it.text } }, blocks)
    }

    private class Word(val element: Text.Element, val box: Rect)

    private fun element(row: List<String>): Word {
        val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
        val word = row[11]
        val confidence = row[10].toFloat() / 100f
        val symbols = word.mapIndexed { i, c ->
            val box = Rect(left + i * width / word.length, top, left + (i + 1) * width / word.length, top + height)
            Text.Symbol(c.toString(), confidence, box)
        }
        return Word(Text.Element(word, symbols), Rect(left, top, left + width, top + height))
    }
}
