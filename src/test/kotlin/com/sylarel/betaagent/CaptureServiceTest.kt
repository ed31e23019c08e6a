package com.sylarel.betaagent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/** The device's part is done here: each test hands the capture service frames it drew. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<CaptureService>
    private val service get() = controller.get()

    @Before
    fun startSession() {
        // What the launcher dispatches before starting the service; also resets the shared hub.
        CaptureHub.dispatch(CaptureEvent.UserStopped)
        CaptureHub.dispatch(CaptureEvent.StartRequested)
        CaptureHub.dispatch(CaptureEvent.PermissionGranted)
        controller = Robolectric.buildService(CaptureService::class.java).create()
    }

    // Leads is process-wide, so each test reads creators of its own.

    /** A 1080x1920 Instagram profile screen, black text on white. */
    private fun profile(handle: String, name: String, stats: String, bio: String, email: String): Bitmap {
        val frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 46f }
        listOf(handle, name, stats, bio, email).forEachIndexed { i, row -> canvas.drawText(row, 60f, 180f + 110 * i, paint) }
        listOf("Follow", "Message", "Email").forEachIndexed { i, b -> canvas.drawText(b, 60f + 340 * i, 800f, paint) }
        return frame
    }

    private val priya = profile("priya.creates", "Priya Sharma", "120 posts 56.7K followers 310 following",
        "Food and travel stories", "priya.collabs@gmail.com")

    /** Hands a frame to the service and waits until its scan reaches the hub (or 20 s pass). */
    private fun scan(frame: Bitmap, at: Long) {
        service.onFrame(frame, at)
        val end = System.currentTimeMillis() + 20_000
        while (CaptureHub.state.lastScanAt != at && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun profileFramesBecomeLeadsAndTheDetectedCard() {
        scan(priya, 1_000)
        assertEquals("priya.creates", CaptureHub.state.detectedUsername)
        assertEquals("priya.collabs@gmail.com", CaptureHub.state.detectedEmail)
        // The detected card's "✓ Saved — …" line.
        assertEquals("New: saved Instagram @priya.creates.", CaptureHub.state.saveStatus)
        assertTrue(DetectedCardText.isSaved(CaptureHub.state.saveStatus))
        scan(profile("anjali.bakes", "Anjali Verma", "48 posts 1,204 followers 95 following",
            "Home baker in Pune", "orders.anjali@yahoo.com"), 2_000)
        assertEquals("anjali.bakes", CaptureHub.state.detectedUsername)
        val leads = Leads.get(ctx).query().associateBy { it.username }
        assertEquals(listOf("priya.collabs@gmail.com"), leads["priya.creates"]?.values(ContactType.EMAIL))
        assertEquals(listOf("orders.anjali@yahoo.com"), leads["anjali.bakes"]?.values(ContactType.EMAIL))
        assertEquals("56.7K", leads["priya.creates"]?.followers)
        assertEquals(2, CaptureHub.state.stats.newSaved)
        assertTrue(ctx.getSharedPreferences("sylarel_settings", 0).getString("capture_session_stats", "")!!.startsWith("2\t2\t2\t"))
    }

    @Test
    fun aPhoneVerifiedInTheDatabaseCommitsAtOnceAndANewOneAfterASecondRead() {
        val phone = "+919812345678"
        Leads.get(ctx).save(LeadCandidate(Platform.INSTAGRAM, "kiran.designs", "Kiran Rao", nameConfident = true,
            contacts = listOf(ContactCandidate(ContactType.PHONE, phone, phone, ContactSource.BIO, 0.95, needsReview = false))), 500)
        scan(profile("kiran.designs", "Kiran Rao", "64 posts 8,120 followers 210 following", "Interior designer", "Call +91 98123 45678"), 1_000)
        assertEquals("Duplicate skipped: Instagram @kiran.designs is already saved with these details.", CaptureHub.state.lastScan)
        // A phone seen once is held, then the second read of its lines confirms it.
        scan(profile("neha.paints", "Neha Gupta", "31 posts 2,310 followers 80 following", "Painter in Goa", "Call +91 99876 54321"), 2_000)
        assertTrue(CaptureHub.state.lastScan.endsWith("1 contact(s) kept in Needs review until a second frame confirms them."))
        val end = System.currentTimeMillis() + 20_000
        while (!CaptureHub.state.saveStatus.startsWith("Verified:") && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val neha = Leads.get(ctx).query().single { it.username == "neha.paints" }
        assertEquals("OK" to "+919987654321", neha.contacts.single().let { it.reviewStatus to it.normalized })
    }

    @Test
    fun blankAndRepeatFramesAreNotScanned() {
        val blank = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        service.onFrame(blank, 1_000)
        assertEquals(CapturePhase.CAPTURING, CaptureHub.state.phase)
        assertTrue(CaptureHub.state.screenNote.startsWith("Blank screen"))
        val meera = profile("meera.styles", "Meera Nair", "210 posts 3,450 followers 180 following",
            "Style notes from Kochi", "meera.styles@gmail.com")
        scan(meera, 2_000)
        assertEquals("meera.styles", CaptureHub.state.detectedUsername)
        val saved = Leads.get(ctx).count()
        // The same screen again: skipped before recognition, so no new scan and no second save.
        service.onFrame(meera, 3_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2_000, CaptureHub.state.lastScanAt)
        assertEquals(saved, Leads.get(ctx).count())
    }

    @Test
    fun theAdminFilterKeepsMaleCreatorsOut() {
        ctx.getSharedPreferences("sylarel_settings", 0).edit().putBoolean("capture_allow_male", false).commit()
        scan(profile("rahul.fitness", "Rahul Mehta", "75 posts 9,870 followers 120 following",
            "Fitness coach in Delhi", "rahul.coach@gmail.com"), 1_000)
        assertEquals("Skipped: Instagram @rahul.fitness is excluded by the admin capture filter.", CaptureHub.state.lastScan)
        assertTrue(Leads.get(ctx).query().none { it.username == "rahul.fitness" })
    }

    @Test
    fun aSystemStopAsksForPermissionAgainAndEndsTheSession() {
        val settings = ctx.getSharedPreferences("sylarel_settings", 0)
        settings.edit().putBoolean("capture_session_active", true).commit()
        service.onFrame(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888), 1_000)
        service.projectionCallback.onStop()
        assertEquals(CapturePhase.PERMISSION_REQUIRED, CaptureHub.state.phase)
        assertEquals(ProjectionStop.userMessage(true, false, false), CaptureHub.state.message)
        assertTrue(DiagnosticsLog.get(ctx).entries().last().contains("PROJECTION_STOP | after_ms="))
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertEquals(false, settings.getBoolean("capture_session_active", true))
    }

    @Test
    fun aScanLinkReportsTheTargetsPublicLocation() {
        val worker = com.sylarel.worker.WorkerStandIn.start(java.io.File("stubs/worker-seed.json").readText())
        System.setProperty("sylarel.server", "http://127.0.0.1:${worker.port}")
        try {
            val signedIn = java.util.concurrent.CountDownLatch(1)
            AdminClient(ctx).login("bina", "bina-pass") { r -> r.onSuccess { AdminSession.get(ctx).save(it) }; signedIn.countDown() }
            signedIn.await()
            val link = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("sylarel://app/scan?token=scan-demo-1"))
            val launcher = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
            val scan = com.sylarel.betaagent.location.SylarelLocationScanContext.shared
            val end = System.currentTimeMillis() + 10_000
            while (!scan.active && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals("https://www.instagram.com/priya.styles/", shadowOf(launcher).nextStartedActivity.dataString)
            val scanId = scan.sessionId!!
            val now = System.currentTimeMillis()
            scan(profile("priya.styles", "Priya Sharma", "88 posts 12.5K followers 140 following", "Stylist based in Jaipur, Rajasthan", "hello.priya@gmail.com"), now)
            scan(profile("priya.styles", "Priya Sharma", "89 posts 12.5K followers 140 following", "Stylist based in Jaipur, Rajasthan", "hello.priya@gmail.com"), now + 1_500)
            while (worker.observations(scanId).isEmpty() && System.currentTimeMillis() < end + 10_000) Thread.sleep(20)
            val seen = worker.observations(scanId).single()
            assertEquals("Jaipur" to "Rajasthan", seen.optString("city") to seen.optString("state"))
            assertTrue(!scan.active)
        } finally {
            worker.stop(); System.clearProperty("sylarel.server")
        }
    }
}
