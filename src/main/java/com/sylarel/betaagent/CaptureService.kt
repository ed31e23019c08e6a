/*
 * Runs live screen capture as a foreground service. The projection grant becomes a virtual display
 * that mirrors the screen into a two-image reader, and each image, taken only when pacing allows
 * and the content is visible, goes to onFrame. onFrame drops unchanged and blank frames and lets
 * only one recognition run at a time through the gate; read then passes the ordered text through
 * the FramePipeline, whose save callback stores leads. report publishes every outcome on
 * CaptureHub, feeds coaching, diagnostics and pacing, and keeps the session stats in preferences.
 * Contacts still awaiting confirmation get a second recognition of a cropped band in secondPass.
 */
package com.sylarel.betaagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.google.mlkit.vision.common.InputImage
import com.sylarel.betaagent.location.PublicLocationParser
import com.sylarel.betaagent.location.SylarelLocationScanContext
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONObject

/**
 * Live capture: a foreground service that holds the screen-capture grant, mirrors the screen
 * into an ImageReader and hands each frame to [onFrame], which turns it into a scan outcome on
 * [CaptureHub] and, for a profile with a business contact, a lead in [LeadDatabase].
 * Everything runs on the main thread except the text recognition itself.
 */
class CaptureService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("sylarel_settings", Context.MODE_PRIVATE) }
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val pacer = AdaptiveCapturePacer()
    /**
     * Allows one recognition at a time and is built with STALL_MS, which onFrame passes to
     * abandonIfStalled to get past a recognition that has not finished.
     */
    private val gate = OcrGate(STALL_MS)
    private val deduper = FrameDeduper()
    private val coaching = CoachingEngine()
    private val leads by lazy { Leads.get(this) }
    /**
     * Both lateinit fields are built in onCreate, before begin can deliver any frame.
     */
    private lateinit var fieldGate: CompleteFieldGate
    private lateinit var pipeline: FramePipeline
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var startedAt = 0L
    /**
     * Earliest capture time in ms for the next frame; the pacer's interval moves it forward after
     * each frame is taken.
     */
    private var nextAt = 0L
    /**
     * A 1/8-scale pixel grid of the last frame that was handled. Setting it to null forces the
     * next frame to be read even if the screen has not changed.
     */
    private var samples: IntArray? = null
    /**
     * Set once the first frame arrives; projection-stop diagnostics and messages also use it.
     */
    private var firstFrame = false
    /**
     * True while the captured content is hidden; frames are ignored until it shows again.
     */
    private var hidden = false
    /**
     * Key of the last diagnostic written, so the same event repeated on consecutive frames is
     * logged only once.
     */
    private var lastDiagnostic = ""
    /**
     * Last stats already sent and persisted; report compares it with the hub's stats to send only
     * the difference.
     */
    private var stats = SessionStats()

    /** Android's stop of the projection, and hiding/showing of the shared content. */
    internal val projectionCallback = object : MediaProjection.Callback() {
        // Only stops that come from outside the service reach here, because onDestroy unregisters
        // this callback before stopping the projection itself.
        override fun onStop() {
            // Whether the screen was off at the moment of the stop, read then, so the diagnostic
            // and message can name it as a cause.
            val screenOff = !getSystemService(PowerManager::class.java)!!.isInteractive
            DiagnosticsLog.get(this@CaptureService).record(
                "PROJECTION_STOP",
                ProjectionStop.details(SystemClock.elapsedRealtime() - startedAt, firstFrame, screenOff, hidden),
            )
            CaptureHub.dispatch(CaptureEvent.SystemStopped(ProjectionStop.userMessage(firstFrame, screenOff, hidden)))
            stopSelf()
        }

        override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
            hidden = !isVisible
            CaptureHub.dispatch(
                if (isVisible) CaptureEvent.Resumed else CaptureEvent.Paused(CaptureUiState.CONTENT_HIDDEN_MESSAGE),
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // A contact already verified for this creator in the database commits on its first sighting.
        fieldGate = CompleteFieldGate(alreadyVerified = { lead, c ->
            leads.isContactVerified(lead.platform, lead.username, c.type, c.normalized)
        })
        pipeline = FramePipeline(
            process = ScanProcessor()::process,
            review = { platform, contacts, reason -> leads.queueForReview(platform, contacts, reason) },
            gate = fieldGate,
            blockLead = ::filtered,
            save = { lead -> store(lead, System.currentTimeMillis()) },
        )
        // Starts from the hub's current stats, so the first change report sees is measured from
        // here.
        stats = CaptureHub.state.stats
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Registering a channel that already exists does not create a second one, so this can run
        // on every start command.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Live capture", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("SYLAREL live capture")
            .setContentText("Reading creator profiles on screen. Stop it from the dashboard.")
            .setOngoing(true)
            .build()
        // From API 29, startForeground takes the media-projection service type; it is called
        // before begin so the service is in the foreground before the projection is requested.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // A repeated start command while a projection runs only refreshes the notification and
        // never opens a second projection.
        if (projection == null && intent != null) {
            try {
                @Suppress("DEPRECATION")
                begin(intent.getIntExtra(EXTRA_CODE, 0), intent.getParcelableExtra(EXTRA_DATA)!!)
            } catch (e: Exception) {
                // The projection was refused (or its grant was not usable): the dashboard hears it and the service ends.
                CaptureHub.dispatch(CaptureEvent.Failed("Screen capture could not start (${e.javaClass.simpleName}). Nothing is being captured."))
                stopSelf()
            }
        }
        // The service is not recreated after its process is killed. KEY_ACTIVE then stays true,
        // which marks the session as lost.
        return START_NOT_STICKY
    }

    private fun begin(code: Int, data: Intent) {
        val metrics = resources.displayMetrics
        val projection = getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(code, data)
        // Android 14 wants the callback before the virtual display.
        projection.registerCallback(projectionCallback, main)
        // The reader is the full screen size, in RGBA_8888 format, and holds at most two images.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener({ r ->
            r.acquireLatestImage()?.let { image ->
                val at = System.currentTimeMillis()
                // A Bitmap is built only when the frame is due and the content is visible, and the
                // image is closed in every case, so the reader's two slots never stay held.
                val frame = if (at >= nextAt && !hidden) bitmapOf(image) else null
                image.close()
                frame?.let { onFrame(it, at) }
            }
        }, main)
        // AUTO_MIRROR makes the virtual display show the device's own screen; frames arrive
        // through the reader's surface.
        display = projection.createVirtualDisplay(
            "sylarel-capture", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, main,
        )
        this.projection = projection
        this.reader = reader
        startedAt = SystemClock.elapsedRealtime()
        // Marks the session active and stores its starting stats, so a process death from here on
        // leaves a recoverable record.
        prefs.edit().putBoolean(KEY_ACTIVE, true).putString(KEY_STATS, SessionStats.encode(stats)).apply()
    }

    override fun onDestroy() {
        // Our own stop of the projection is not a system stop.
        projection?.unregisterCallback(projectionCallback)
        // The projection is stopped before the display and reader it feeds are released.
        projection?.stop()
        display?.release()
        reader?.close()
        // Retires a recognition still in flight, so it cannot report after the stop.
        gate.reset()
        prefs.edit().putBoolean(KEY_ACTIVE, false).apply()
        super.onDestroy()
    }

    /** One screen frame taken at [at] (ms): the device's ImageReader calls this, and so do runs here. */
    fun onFrame(frame: Bitmap, at: Long) {
        // Checked again here because onFrame is also called directly, not only from the reader.
        if (hidden || at < nextAt) return
        nextAt = at + pacer.intervalMs(at)
        if (!firstFrame) {
            firstFrame = true
            CaptureHub.dispatch(CaptureEvent.FirstFrame)
        }
        // Compares an 8x downscaled grid rather than full pixels: a 1080x2400 frame gives 135x300
        // = 40,500 cells. maxOf(1, …) keeps a frame narrower than 8 pixels at least 1 cell wide.
        val grid = Bitmap.createScaledBitmap(frame, maxOf(1, frame.width / 8), maxOf(1, frame.height / 8), false)
        val cells = IntArray(grid.width * grid.height)
        grid.getPixels(cells, 0, grid.width, 0, 0, grid.width, grid.height)
        // Nothing changed since the last handled grid: the frame is dropped and samples keeps the
        // old grid.
        if (FrameInspector.changedCells(samples, cells) == 0) return
        // A blank grid is stored as the sample, so the same blank screen is reported once rather
        // than on every frame.
        if (FrameInspector.isBlank(cells)) {
            samples = cells
            report(ScanOutcome(ScanKind.BLANK_FRAME, "Blank screen: nothing to read yet."), "", at)
            return
        }
        // The frame goes on if the gate is free, or if a stalled recognition could be abandoned
        // and the gate then taken; otherwise it is dropped.
        if (!gate.tryAcquire() && !(gate.abandonIfStalled(at) && gate.tryAcquire())) return
        // samples is set only once a recognition actually starts, so a frame dropped by a busy
        // gate is compared against the older grid and retried.
        samples = cells
        // Callbacks check this generation with isCurrent, so the result of an abandoned or reset
        // recognition is ignored.
        val gen = gate.begin(at)
        val started = System.nanoTime()
        recognizer.process(InputImage.fromBitmap(frame, 0))
            .addOnSuccessListener { text ->
                if (gate.isCurrent(gen)) {
                    gate.finish(gen)
                    DiagnosticsLog.get(this).recordLatency((System.nanoTime() - started) / 1_000_000)
                    read(text, frame, at)
                }
            }
            .addOnFailureListener { e ->
                if (gate.isCurrent(gen)) {
                    gate.finish(gen)
                    // After a failure the next frame is read even if the screen is unchanged.
                    samples = null
                    report(
                        ScanOutcome(
                            ScanKind.NO_TEXT,
                            "Frame skipped: text recognition failed (${e.javaClass.simpleName}). Capture continues.",
                            processingError = true,
                        ),
                        "", at,
                    )
                }
            }
    }

    private fun read(text: Text, frame: Bitmap, at: Long) {
        // A line without a box gets an empty Rect at 0, and its top of 0 makes it count as an edge
        // line below.
        val lines = text.textBlocks.flatMap { it.lines }.map { line ->
            val box = line.boundingBox ?: Rect()
            OcrLine(OcrGlyphs.lineText(line), box.left, box.top, box.right, box.bottom)
        }
        val ordered = OcrLayout.readingOrder(lines)
        // The location scan runs before the repeat check, so an active scan sees the target's
        // profile even when it is already on screen.
        locationScan(ordered, at)
        if (deduper.isRepeat(ordered)) return
        // Lines cut by the frame's top or bottom edge: a contact on them may be cut off.
        val edgeLines = lines.filter { it.top <= 0 || it.bottom >= frame.height }.map { it.text }
        val outcome = pipeline.handle(ordered, at, edgeLines)
        deduper.processed(outcome)
        // Same rule as the deduper: a failed or unconfirmed frame is read again even if unchanged.
        if (outcome.processingError || outcome.pendingConfirmation > 0) samples = null
        report(outcome, ordered, at)
        // Only an outcome that still has contacts to confirm gets the cropped second recognition.
        if (outcome.pendingConfirmation > 0) secondPass(outcome, lines, frame, at)
    }

    /** Saves a lead; a new or updated creator gets its automatic review at once, as it is captured. */
    private fun store(lead: LeadCandidate, now: Long): SaveReport = leads.save(lead, now).also {
        // Only NEW and UPDATED saves start the review; a duplicate or a skipped save does not.
        if (it.status == SaveStatus.NEW || it.status == SaveStatus.UPDATED) leads.reviewAfterCapture(it.creatorId, now)
    }

    /**
     * Pending contacts: the band of the frame around the lines that show them is recognised once
     * more, and the contacts that read exactly there are confirmed and saved.
     */
    private fun secondPass(outcome: ScanOutcome, lines: List<OcrLine>, frame: Bitmap, at: Long) {
        val lead = outcome.lead ?: return
        val shown = lines.filter { line -> lead.contacts.any { it.needsReview && CompleteFieldGate.shownOn(it, line.text) } }
        // The second pass never waits for the gate and never abandons a running recognition: if
        // the gate is busy, it is simply not done.
        if (shown.isEmpty() || !gate.tryAcquire()) return
        // The band reaches one line height beyond the shown lines. For example, lines at 500–540
        // and 900–940 give a pad of 40 and a crop from 460 to 980, which is 520 pixels high.
        val pad = shown.maxOf { it.bottom - it.top }
        val top = (shown.minOf { it.top } - pad).coerceIn(0, frame.height - 1)
        // Clamping keeps top inside the frame and bottom at least top + 1, so the crop is never
        // empty.
        val bottom = (shown.maxOf { it.bottom } + pad).coerceIn(top + 1, frame.height)
        val gen = gate.begin(at)
        recognizer.process(InputImage.fromBitmap(Bitmap.createBitmap(frame, 0, top, frame.width, bottom - top), 0))
            .addOnSuccessListener { crop ->
                if (!gate.isCurrent(gen)) return@addOnSuccessListener
                gate.finish(gen)
                // Null means no pending contact read exactly in the band, so nothing is saved or
                // announced.
                val promoted = fieldGate.confirmSecondPass(lead, crop.text, at) ?: return@addOnSuccessListener
                store(promoted, System.currentTimeMillis())
                CaptureHub.dispatch(CaptureEvent.ContactsConfirmed(outcome.username,
                    "Verified: ${promoted.contacts.size} contact(s) of ${lead.platform.label} @${lead.username} read exactly on a second pass."))
                CaptureHub.dispatch(CaptureEvent.RecordsChanged)
                AdminSync.get(this).trigger()
            }
            .addOnFailureListener { if (gate.isCurrent(gen)) gate.finish(gen) }
    }

    private fun report(outcome: ScanOutcome, text: String, at: Long) {
        CaptureHub.dispatch(CaptureEvent.Scan(outcome, at))
        // Tells AdminSync to run only when a lead was new or updated, not when it was a duplicate
        // or skipped.
        val saved = outcome.saveResult == SaveStatus.NEW || outcome.saveResult == SaveStatus.UPDATED
        // Every save that reached the database: a duplicate may still have confirmed a contact.
        if (outcome.saveResult != null && outcome.saveResult != SaveStatus.SKIPPED) CaptureHub.dispatch(CaptureEvent.RecordsChanged)
        coaching.observe(outcome)?.let { CaptureHub.dispatch(CaptureEvent.Notice(it)) }
        ProfileDiagnostics.event(outcome, text)?.let { (kind, details) ->
            val key = ProfileDiagnostics.repeatKey(outcome, kind, details)
            // A diagnostic is written only when its repeat key differs from the previous one, and
            // the key is stored either way.
            if (key != lastDiagnostic) DiagnosticsLog.get(this).record(kind, details)
            lastDiagnostic = key
        }
        // A visible contact or contact button counts as a contact hint to the pacer, and otherwise
        // any read username counts as a useful frame.
        if (outcome.contactButton || outcome.contactVisible) pacer.onContactHint(at)
        else if (outcome.username.isNotEmpty()) pacer.onUsefulFrame(at)
        val current = CaptureHub.state.stats
        // The reducer has changed the stats: only the difference from the last sent stats goes to
        // AdminSync, and the new totals are persisted under KEY_STATS.
        if (current != stats) {
            AdminSync.get(this).recordStats(stats, current)
            stats = current
            prefs.edit().putString(KEY_STATS, SessionStats.encode(current)).apply()
        }
        if (saved) AdminSync.get(this).trigger()
    }

    /** A running location scan: once its target's profile header is matched, report the frame's public location and stop. */
    private fun locationScan(text: String, at: Long) {
        val scan = SylarelLocationScanContext.shared
        if (!scan.active) return
        // The header is always parsed with the Instagram rules, and the text's own lines are
        // trimmed with blanks dropped.
        val header = PlatformAdapters.forPlatform(Platform.INSTAGRAM).header(text, text.lines().map { it.trim() }.filter { it.isNotEmpty() })
        // Null when no scan target matches this username at this time, so the scan stays active
        // for later frames.
        val target = scan.matchingTargetForFrame(header.username, at) ?: return
        val location = PublicLocationParser.parse(text)
        val payload = JSONObject().put("creator_id", target.creatorId).put("instagram_handle", target.instagramHandle)
            .put("observed_at", at).put("found", location != null)
        location?.let {
            payload.put("country", it.country).put("state", it.state).put("city", it.city).put("precision", it.precision)
                .put("confidence", it.confidence).put("source", it.source).put("evidence", it.evidence)
        }
        // For example, city Pune and state Maharashtra give "Pune, Maharashtra"; null parts are
        // left out.
        val place = location?.let { listOfNotNull(it.city, it.state, it.country).joinToString(", ") } ?: "no public location on the profile"
        // The notice follows the server's answer: the place once it took the observation.
        AdminClient(this).submitScanObservation(target.scanSessionId, payload) { r ->
            r.exceptionOrNull()?.let { DiagnosticsLog.get(this).record("LOCATION_SCAN", "observation not sent: ${it.javaClass.simpleName}") }
            // The notice is posted to the main thread whatever thread the answer arrives on, and
            // it shows either the place or why sending failed.
            main.post {
                CaptureHub.dispatch(CaptureEvent.Notice("Location scan of @${target.instagramHandle}: " +
                    r.fold({ place }, { "not sent (${it.message ?: it.javaClass.simpleName})" }) + "."))
            }
        }
        // The scan stops as soon as the observation is sent, without waiting for the answer, so
        // each scan reports once.
        scan.stop()
    }

    /** The admin capture filter: a reason when the lead's gender is switched off, else null. */
    private fun filtered(lead: LeadCandidate): String? {
        val male = GenderGate.isMale(lead.displayName, lead.username)
        // By default male leads are excluded and female leads are allowed, until the two settings
        // change that.
        val allowed = if (male) prefs.getBoolean("capture_allow_male", false)
        else prefs.getBoolean("capture_allow_female", true)
        return if (allowed) null
        else "Skipped: ${lead.platform.label} @${lead.username} is excluded by the admin capture filter."
    }

    private fun bitmapOf(image: Image): Bitmap {
        val plane = image.planes[0]
        // Image rows may be padded, so the buffer is copied into a bitmap as wide as the row
        // stride and then cropped. For example, a 1080-wide image with a 4352-byte stride and
        // 4-byte pixels copies as 1088 wide and is cut back to 1080.
        val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        return Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
    }

    companion object {
        /** Set while a session runs; left set only when the process died mid-session. */
        const val KEY_ACTIVE = "capture_session_active"
        /** The running session's [SessionStats.encode], kept beside [KEY_ACTIVE]. */
        const val KEY_STATS = "capture_session_stats"
        private const val EXTRA_CODE = "result_code"
        private const val EXTRA_DATA = "result_data"
        private const val CHANNEL = "sylarel_capture"
        private const val NOTIFICATION_ID = 7
        /**
         * How long a recognition may run before onFrame may abandon it: 5 s.
         */
        private const val STALL_MS = 5_000L

        /** After the MediaProjection grant (the launcher has dispatched PermissionGranted). */
        fun start(context: Context, resultCode: Int, data: Intent) {
            // Starts the service in the foreground with the projection grant's result code and
            // data as extras, which onStartCommand reads back to begin capture.
            context.startForegroundService(
                Intent(context, CaptureService::class.java)
                    .putExtra(EXTRA_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data),
            )
        }

        /** STOP CAPTURE (the launcher has dispatched UserStopped): ends the service and the projection. */
        fun stop(context: Context) {
            context.stopService(Intent(context, CaptureService::class.java))
        }
    }
}
