package com.sylarel.betaagent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sylarel.worker.WorkerStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host: starts the Worker stand-in on a seed file, runs the app under
 * Robolectric, opens the launcher activity (signing in when a login is given) and writes what is
 * on screen: screen.png and screen.txt (its visible texts) in the output folder.
 * Args: seed.json out-dir [login-id password]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartHost {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun settle(until: () -> Boolean) { repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(25) } }
        // The sandbox loads this class anew, so the arguments come through system properties.
        val out = File(System.getProperty("sylarel.start.out"))
        System.getProperty("sylarel.start.login")?.split(' ')?.let { (id, password) ->
            views(activity.window.decorView).filterIsInstance<EditText>().let { it[0].setText(id); it[1].setText(password) }
            views(activity.window.decorView).first { it is TextView && it.text.toString() == "LOGIN" }.performClick()
            settle { views(activity.window.decorView).any { it is TextView && it.text.toString() == "START LIVE CAPTURE" } }
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = views(root).filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }
        File(out, "screen.txt").writeText(texts.joinToString("\n") + "\n")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val worker = WorkerStandIn.start(File(args[0]).readText())
            val out = File(args[1]).apply { mkdirs() }
            System.setProperty("sylarel.start.out", out.path)
            if (args.size >= 4) System.setProperty("sylarel.start.login", "${args[2]} ${args[3]}")
            System.setProperty("sylarel.server", "http://127.0.0.1:${worker.port}")
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(StartHost::class.java)
            result.failures.forEach { println(it.trace) }
            worker.stop()
            println(if (result.wasSuccessful()) "Wrote ${File(out, "screen.png")} and ${File(out, "screen.txt")}" else "Start failed")
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
