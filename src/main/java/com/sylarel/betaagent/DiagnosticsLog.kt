package com.sylarel.betaagent

import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** persistent, capped ring buffer of recent failure-shaped events (e.g. crashes).
 *  file-backed (newest last); each line: `yyyy-MM-dd HH:mm:ss.SSS Z | KIND | message`. */
class DiagnosticsLog(private val file: File, private val max: Int = 200) {
    // approximate count of lines in the file, to decide when to trim WITHOUT re-reading it every
    // record(). primed lazily on the first record; kept in step with each append and reset by trim()
    private var lineCount = -1

    @Synchronized fun clear() {
        runCatching { file.writeText("") }
        // Latency samples have their own lock, so they are cleared separately from the file under
        // this instance's monitor.
        synchronized(latencyLock) { latencies.clear() }
    }

    @Synchronized fun record(kind: String, message: String, now: Long = System.currentTimeMillis()) {
        // best-effort diagnostics; never throw from the failure path it's recording
        runCatching {
            // The file is read once per instance to seed the count; after that only appends and
            // trim() change it.
            if (lineCount < 0) lineCount = if (file.exists()) file.readLines().size else 0
            // Collapsing all whitespace, newlines included, keeps each record to exactly one line,
            // which the line count and trim depend on.
            val clean = message.replace(Regex("\\s+"), " ").trim().take(MAX_MESSAGE)
            file.appendText("${stamp(now)} | $kind | $clean\n")
            lineCount++
            // trim only once the file has grown past twice the cap
            if (lineCount > max * 2) trim()
        }
    }

    /**
     * The file may hold up to 2x max lines between trims, so only the last max are returned.
     */
    @Synchronized fun entries(): List<String> =
        runCatching { if (file.exists()) file.readLines().filter { it.isNotBlank() }.takeLast(max) else emptyList() }
            .getOrDefault(emptyList())

    /** in-memory latency samples (ms) for this process and a one-line percentile summary for the
     *  export. never persisted. */
    private val latencies = ArrayDeque<Long>()
    private val latencyLock = Any()

    fun recordLatency(ms: Long) = synchronized(latencyLock) {
        latencies.addLast(ms)
        while (latencies.size > 2000) latencies.removeFirst()  // keep memory bounded
    }

    /** `LATENCY n=… p50=…ms p95=…ms p99=…ms` or null if no samples yet this process. */
    fun latencySummary(): String? = synchronized(latencyLock) {
        if (latencies.isEmpty()) return null
        val sorted = latencies.sorted()
        // Nearest-rank percentile, ceil(n*p/100)-1; e.g. n=10, p=95 gives (950+99)/100-1 = index
        // 9. coerceIn keeps n=1 at index 0.
        fun pct(p: Int): Long = sorted[((sorted.size * p + 99) / 100 - 1).coerceIn(0, sorted.size - 1)]
        "LATENCY n=${sorted.size} p50=${pct(50)}ms p95=${pct(95)}ms p99=${pct(99)}ms"
    }

    /** header, latency summary (if any), then the recent entries */
    fun export(header: String): String = buildString {
        append(header.trimEnd()).append('\n')
        latencySummary()?.let { append(it).append('\n') }
        val entries = entries()
        if (entries.isEmpty()) append("(no diagnostics recorded yet)\n")
        else entries.forEach { append(it).append('\n') }
    }

    /** rarely called (only past the 2x cap), so a full re-scan here is fine AND yields the true
     *  line count, correcting any drift from the approximate append count */
    private fun trim() {
        // With the 2x threshold, trimming runs about once per max records instead of on every
        // append.
        val keep = file.readLines().filter { it.isNotBlank() }.takeLast(max)
        // write to a temp file, then replace the log with it
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(keep.joinToString("\n", postfix = "\n"))
        // If the rename fails, the content is copied over instead, so the log is still replaced
        // and the temp file removed.
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
        lineCount = keep.size
    }

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which isn't thread-safe;
     * Locale.US keeps the digits ASCII.
     */
    private fun stamp(t: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date(t))

    companion object {
        // outer bound on a message; whitespace is collapsed so one record() is always exactly one line
        private const val MAX_MESSAGE = 400

        fun isMemoryPressure(level: Int): Boolean = level >= TRIM_MEMORY_RUNNING_MODERATE && level != TRIM_MEMORY_UI_HIDDEN  // benign

        @Volatile private var instance: DiagnosticsLog? = null
        fun get(context: Context): DiagnosticsLog =
            instance ?: synchronized(this) {
                // The application context is held so the singleton doesn't pin an Activity.
                instance ?: DiagnosticsLog(File(context.applicationContext.filesDir, "sylarel_diagnostics.log"))
                    .also { instance = it }
            }

        // process-wide: uncaught crash → diagnostics ring buffer, then chain to the prior
        // handler. installed at most once.
        @Volatile private var crashRecorderInstalled = false
        fun installCrashRecorder(context: Context) {
            if (crashRecorderInstalled) return
            synchronized(this) {
                if (crashRecorderInstalled) return
                crashRecorderInstalled = true
            }
            chainCrashRecorder(get(context))
        }

        // records an uncaught crash into the given log, then hands it to the prior handler
        internal fun chainCrashRecorder(log: DiagnosticsLog) {
            // This is captured before the new handler is set, so the chain calls the earlier
            // handler and not itself.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                log.record("CRASH", "${throwable::class.java.name} (thread ${thread.name}) at " +
                    throwable.stackTrace.take(8).joinToString(" < ") {
                        "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
                    })
                // The crash is written before handing off, because the prior handler may end the
                // process.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }
}
