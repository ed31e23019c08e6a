package com.sylarel.betaagent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.sylarel.worker.WorkerStandIn
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var worker: WorkerStandIn
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val db get() = Leads.get(activity)

    @Before
    fun setUp() {
        worker = WorkerStandIn.start(File("stubs/worker-seed.json").readText())
        System.setProperty("sylarel.server", "http://127.0.0.1:${worker.port}")
        CaptureHub.dispatch(CaptureEvent.UserStopped)
    }

    @After
    fun tearDown() { worker.stop(); System.clearProperty("sylarel.server") }

    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts() = views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    private fun view(text: String) = views().first { it is TextView && it.text.toString() == text && it.isShown } as TextView
    private fun click(text: String) { view(text).performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for a background answer that posts back to the main thread. */
    private fun waitFor(what: String, tries: Int = 200, cond: () -> Boolean) {
        repeat(tries) { idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what; screen: ${texts()}")
    }

    private fun open(): MainActivity { controller = Robolectric.buildActivity(MainActivity::class.java).setup(); idle(); return activity }

    private fun signIn(id: String, password: String) {
        val fields = views().filterIsInstance<EditText>()
        fields[0].setText(id); fields[1].setText(password)
        click("LOGIN")
    }

    private fun signedIn() {
        open(); signIn("asha", "asha-pass")
        waitFor("dashboard") { MiniDashboard.TITLE in texts() && "START LIVE CAPTURE" in texts() }
    }

    private fun lead(user: String, name: String, type: ContactType, value: String) = db.save(LeadCandidate(
        Platform.INSTAGRAM, user, name, nameConfident = true,
        contacts = listOf(ContactCandidate(type, value, value, ContactSource.BIO, 0.95, needsReview = false)),
    ), System.currentTimeMillis())

    /** CONNECT INSTAGRAM, then the consent screen's return link, as the stand-in hands it. */
    private fun connectInstagram() {
        click("CONNECT INSTAGRAM")
        waitFor("consent link") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val link = shadowOf(activity).nextStartedActivity.data
        controller.newIntent(Intent(Intent.ACTION_VIEW, link))
        waitFor("connected") { texts().any { it.startsWith("Instagram connected: @") } }
    }

    @Test
    fun signInRefusesEmptyAndWrongThenChangesPasswordAndSignsOut() {
        open()
        click("LOGIN")
        assertTrue("Enter your login id and password." in texts())
        signIn("asha", "nope")
        waitFor("error") { texts().any { it.startsWith("Sign-in failed") } }
        signIn("chetan", "chetan-pass")
        waitFor("change password") { "Choose a new password" in texts() }
        views().filterIsInstance<EditText>().let { it[0].setText("chetan-pass"); it[1].setText("chetan-new") }
        click("CHANGE PASSWORD")
        waitFor("dashboard") { "START LIVE CAPTURE" in texts() }
        assertEquals("chetan", AdminSession.get(activity).profile!!.loginId)
        val token = AdminSession.get(activity).token
        click("SIGN OUT")
        waitFor("sign-in screen") { "LOGIN" in texts() }
        val old = java.net.URL("http://127.0.0.1:${worker.port}/v1/profile").openConnection() as java.net.HttpURLConnection
        old.setRequestProperty("authorization", "Bearer $token")
        assertEquals(401, old.responseCode)
        signIn("chetan", "chetan-new")
        waitFor("dashboard with the new password") { "START LIVE CAPTURE" in texts() }
    }

    @Test
    fun dashboardShowsLeadsAndTheListFiltersExpandsAndEdits() {
        signedIn()
        db.deleteAll()
        lead("priya.creates", "Priya Sharma", ContactType.EMAIL, "collabs@priya.in")
        lead("ravi.cooks", "Ravi Kumar", ContactType.PHONE, "+919876543210")
        lead("meena.art", "Meena Joshi", ContactType.EMAIL, "meena@art.in")
        lead("tara.travels", "Tara Sen", ContactType.EMAIL, "hello@tara.in")
        CaptureHub.dispatch(CaptureEvent.RecordsChanged); idle()
        assertTrue(texts().containsAll(listOf("@priya.creates", "@ravi.cooks", "collabs@priya.in", "4\nTotal Saved Creators")))
        assertTrue("Showing 3 of 4 lead(s)" in texts())
        click("SHOW ALL")
        assertTrue("Showing 4 of 4 lead(s)" in texts())
        (views().first { it is CheckBox && it.text == "Has phone" } as CheckBox).performClick(); idle()
        assertTrue("Showing 1 of 1 lead(s)" in texts())
        view(texts().first { it.startsWith("Ravi Kumar · @ravi.cooks") }).performClick(); idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>()[1].setText("Ravi K.")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Lead saved.", ShadowToast.getTextOfLatestToast())
        assertEquals("Ravi K.", db.query(LeadFilter(search = "ravi")).single().displayName)
    }

    @Test
    fun autoReviewAndExportWorkOnTheLeads() {
        signedIn()
        db.deleteAll()
        lead("priya.creates", "Priya Sharma", ContactType.EMAIL, "collabs@priya.in")
        lead("ravi.cooks", "Ravi Kumar", ContactType.PHONE, "+919876543210")
        connectInstagram()
        click(MiniDashboard.AUTO_LABEL)
        waitFor("review summary") { texts().any { it.startsWith("Auto review") && !it.contains("starting") && !it.contains("checked…") } }
        click("EXPORT CSV")
        assertTrue("Exported 2 row(s)" in texts().first { it.startsWith("Exported") })
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val csv = File(activity.filesDir, "exports").listFiles()!!.single().readText()
        // A username cell starts with @, so it is guarded against formulas like any other cell.
        assertTrue("\"'@priya.creates\"" in csv && "+919876543210" in csv)
    }

    @Test
    fun captureButtonsFollowTheHubAndInstagramLinks() {
        signedIn()
        click("START LIVE CAPTURE")
        assertEquals(CapturePhase.WAITING_PERMISSION, CaptureHub.state.phase)
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null); idle()
        assertEquals(CapturePhase.STOPPED, CaptureHub.state.phase)
        assertFalse(view("STOP CAPTURE").isEnabled)
        click("OPEN INSTAGRAM")
        assertEquals("Instagram is not installed on this phone.", ShadowToast.getTextOfLatestToast())
        connectInstagram()
        assertTrue(texts().any { it.startsWith("DISCONNECT INSTAGRAM (@") })
        click("WINNERS")
        assertEquals(WinnersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anUpdateIsOfferedOnLaunchAndDownloaded() {
        signedIn()
        waitFor("update offer") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "SYLAREL update 6.3-prototype" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The stand-in's release is no signed APK: after this the signing check refuses it (invalid_apk).
        waitFor("download") { views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
            .any { it is TextView && it.text == "Downloading... 100%" } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Four tries with their backoff (15 s) before the failure shows.
        waitFor("failure", tries = 1000) { views(dialog.window!!.decorView).any { it is TextView && it.text == "Download failed: invalid_apk" } }
        assertTrue(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isShown)
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun messagesReportsAndClearDataFollowTheAdminSwitches() {
        signedIn()
        assertFalse("REPORT PROBLEM" in texts())
        activity.getSharedPreferences("sylarel_settings", 0).edit().putBoolean("devin_inbox", true).putBoolean("allow_clear_data", true).commit()
        NotificationStore(activity).saveList(JSONArray("""[{"id":7,"title":"Payout done","body":"300 coins paid."}]"""))
        CaptureHub.dispatch(CaptureEvent.RecordsChanged); idle()
        view(texts().first { it.contains("1 unread message(s)") }).performClick(); idle()
        assertEquals(0, NotificationStore(activity).unreadCount())
        click("REPORT PROBLEM")
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("replies listed") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Replies" }
        assertTrue("Problem report sent." in texts())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Android"))
        lead("priya.creates", "Priya Sharma", ContactType.EMAIL, "collabs@priya.in")
        click("CLEAR DATA")
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(0, db.count())
    }
}

/** Each test has an Application of its own, so this is the first check of its process. */
@RunWith(RobolectricTestRunner::class)
class MainActivityLostSessionTest {
    @Test
    fun aLostSessionIsReportedOnceAndCanBeCleared() {
        CaptureHub.dispatch(CaptureEvent.UserStopped)
        val app = RuntimeEnvironment.getApplication()
        val stats = SessionStats(profilesInspected = 5, newSaved = 2)
        app.getSharedPreferences("sylarel_settings", 0).edit().putBoolean("capture_session_active", true)
            .putString("capture_session_stats", SessionStats.encode(stats)).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(CapturePhase.ERROR, CaptureHub.state.phase)
        assertEquals(2, CaptureHub.state.stats.newSaved)
        assertTrue(CaptureHub.state.message.startsWith("The last capture session ended unexpectedly."))
        CaptureHub.dispatch(CaptureEvent.ClearError)
        assertEquals(CapturePhase.STOPPED, CaptureHub.state.phase)
    }
}
