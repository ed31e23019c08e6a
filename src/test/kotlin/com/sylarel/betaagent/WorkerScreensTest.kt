package com.sylarel.betaagent

import android.app.Activity
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.sylarel.worker.WorkerStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The screens that talk to the Worker, against the stand-in seeded from stubs/worker-seed.json. */
@RunWith(RobolectricTestRunner::class)
class WorkerScreensTest {
    private lateinit var worker: WorkerStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        worker = WorkerStandIn.start(File("stubs/worker-seed.json").readText())
        System.setProperty("sylarel.server", "http://127.0.0.1:${worker.port}")
    }

    @After
    fun tearDown() { worker.stop(); System.clearProperty("sylarel.server") }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun view(a: Activity, text: String) = views(a.window.decorView).first { it is TextView && it.text.toString() == text }

    /** Waits for an answer that a background call posts back to the main thread. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what")
    }

    private fun signIn(id: String, password: String) {
        val done = CountDownLatch(1)
        AdminClient(app).login(id, password) { r -> AdminSession.get(app).save(r.getOrThrow()); done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun winnersShowTheSeededBoardOpenAWinnerAndKeepTheCacheWhenOffline() {
        signIn("asha", "asha-pass")
        val winners = Robolectric.buildActivity(WinnersActivity::class.java).setup().get()
        waitFor("board") { "Farhan Ali" in texts(winners) }
        // Podium 2nd | 1st | 3rd, then the rows from #4.
        val order = listOf("Bina Kapoor", "Asha Rao", "Chetan Das", "#4", "Devika Iyer", "#5", "Farhan Ali")
        assertEquals(order, texts(winners).filter { it in order })
        assertTrue("4,770 Coins" in texts(winners) && "= ₹1,431" in texts(winners))

        (view(winners, "Bina Kapoor").parent as View).performClick()
        val cheers = Robolectric.buildActivity(CheersActivity::class.java, shadowOf(winners).nextStartedActivity).setup().get()
        assertTrue(texts(cheers).containsAll(listOf("Bina Kapoor", "@bina", "Rank #2", "3,200 coins  ·  ₹960",
            "Withdrawn: 1,000 coins (₹300) in 1 payout(s)", "Pending: 500 coins (₹150)")))
        val photo = views(cheers.window.decorView).filterIsInstance<ImageView>().first()
        waitFor("photo") { photo.drawable != null }

        worker.stop()
        val offline = Robolectric.buildActivity(WinnersActivity::class.java).setup().get()
        waitFor("retry note") { "Could not load rankings - check connection. Retrying..." in texts(offline) }
        assertTrue("Asha Rao" in texts(offline))
    }

    @Test
    fun coinsShowBalanceAndCountdownAndWithdrawRequestsCoins() {
        signIn("asha", "asha-pass")
        val coins = Robolectric.buildActivity(CoinConvertActivity::class.java).setup().get()
        waitFor("balance and chip") { "4,770" in texts(coins) && "3 DAYS LEFT" in texts(coins) }
        assertTrue("= ₹1,431" in texts(coins) && view(coins, "3 DAYS LEFT").visibility == View.VISIBLE)

        view(coins, "WITHDRAW CASH").performClick()
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java, shadowOf(coins).nextStartedActivity).setup().get()
        waitFor("history") { "300 coins (₹90) → asha@okbank · paid" in texts(withdraw) }
        val (amount, upi) = views(withdraw.window.decorView).filterIsInstance<EditText>()
        view(withdraw, "REQUEST WITHDRAWAL").performClick()
        assertTrue("Enter the amount in coins." in texts(withdraw))
        amount.setText("5000"); upi.setText("asha@okbank")
        view(withdraw, "REQUEST WITHDRAWAL").performClick()
        waitFor("refusal") { "Could not request: insufficient_balance" in texts(withdraw) }
        amount.setText("1000")
        view(withdraw, "REQUEST WITHDRAWAL").performClick()
        waitFor("request") { "1,000 coins (₹300) → asha@okbank · pending" in texts(withdraw) }
        assertTrue("Withdrawal of 1000 coins (₹300) requested." in texts(withdraw))
    }

    @Test
    fun anOfferThatEndedAnHourAgoShowsNoCountdown() {
        worker.stop()
        worker = WorkerStandIn.start(JSONObject(File("stubs/worker-seed.json").readText())
            .apply { getJSONArray("offers").getJSONObject(1).put("ends_in_hours", -1) }.toString())
        System.setProperty("sylarel.server", "http://127.0.0.1:${worker.port}")
        signIn("asha", "asha-pass")
        val coins = Robolectric.buildActivity(CoinConvertActivity::class.java).setup().get()
        waitFor("balance") { "4,770" in texts(coins) }
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertTrue(texts(coins).none { it == "LAST DAY" || it.endsWith("DAYS LEFT") })
    }

    @Test
    fun editProfileSavesOnTheServerAndShowsItOnTheNextOpen() {
        signIn("asha", "asha-pass")
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val (name, userId, phone, email, admin) = views(edit.window.decorView).filterIsInstance<EditText>()
        assertEquals(listOf("Asha Rao", "asha", "+919800000001", "asha@example.in", "Meera Shah"),
            listOf(name, userId, phone, email, admin).map { it.text.toString() })
        assertEquals(InputType.TYPE_CLASS_TEXT, email.inputType and InputType.TYPE_MASK_CLASS)
        name.setText("Asha Menon"); phone.setText("+919811111111"); email.setText("asha.menon@example.in")
        view(edit, "SAVE").performClick()
        waitFor("saved") { edit.isFinishing }

        signIn("asha.menon@example.in", "asha-pass")   // the server keeps the new email
        val again = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        assertEquals(listOf("Asha Menon", "asha", "+919811111111", "asha.menon@example.in"),
            views(again.window.decorView).filterIsInstance<EditText>().take(4).map { it.text.toString() })
    }

    @Test
    fun mapPinsTheServersCitiesAndShowsTheOfflineError() {
        signIn("asha", "asha-pass")
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val page = views(map.window.decorView).filterIsInstance<WebView>().first()
        val web = shadowOf(page)
        // Robolectric runs no page: the test does the WebView's part and reports it loaded.
        web.webViewClient.onPageFinished(page, web.lastLoadedUrl)
        waitFor("pins") { web.lastEvaluatedJavascript != null }
        val cities = JSONObject("{\"c\":" + web.lastEvaluatedJavascript.removePrefix("renderPins(").removeSuffix(")") + "}").getJSONArray("c")
        assertEquals(listOf("Mumbai, Maharashtra 3", "Jaipur, Rajasthan 2", "Pune, Maharashtra 1"), (0 until cities.length())
            .map { cities.getJSONObject(it) }.map { "${it.getString("city")}, ${it.getString("state")} ${it.getInt("count")}" })

        worker.stop()
        web.webViewClient.onPageFinished(page, web.lastLoadedUrl)
        waitFor("offline error") { web.lastEvaluatedJavascript == "showErr('OFFLINE \u2014 tap retry')" }
    }
}
