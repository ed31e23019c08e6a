package com.sylarel.betaagent

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private fun images(v: View): List<ImageView> = when (v) {
        is ImageView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun winnersShowsItsArtAndTheCachedPodium() {
        val board = """{"users":[{"rank":1,"name":"Asha Rao","login_id":"asha","coins":900},
            {"rank":2,"name":"Bina K","login_id":"bina","coins":700},{"rank":3,"name":"Chetan","login_id":"chet","coins":500}]}"""
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("sylarel_winners", Context.MODE_PRIVATE).edit().putString("board", board).commit()
        val activity = Robolectric.buildActivity(WinnersActivity::class.java).setup().get()
        val art = images(activity.window.decorView).map { shadowOf(it.drawable).createdFromResId }
        for (id in listOf(R.drawable.winners_hero, R.drawable.lb_rankhead, R.drawable.lb_card1, R.drawable.lb_card2, R.drawable.lb_card3)) {
            assertTrue("art $id shown", id in art)
        }
    }

    @Test
    fun mapLoadsTheBundledPage() {
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val web = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("file:///android_res/raw/sylarel_map.html", shadowOf(web).lastLoadedUrl)
        val page = activity.resources.openRawResource(R.raw.sylarel_map).bufferedReader().readText()
        assertTrue("function renderPins(cities)" in page && "function showErr(msg)" in page)
    }
}
