package com.sylarel.betaagent

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The map screen: a WebView over the bundled raw sylarel_map.html page that
 * renders city aggregates fetched live as pins.
 */
class MapActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Pins load only once the page has finished, so renderPins and showErr are defined
                // before they are called.
                override fun onPageFinished(view: WebView, url: String) {
                    loadPins(view)
                }
            }
        }
        setContentView(web)
        web.loadUrl("file:///android_res/raw/sylarel_map.html")
    }

    /** Fetches the city aggregates and renders them; shows an offline error when unavailable. */
    private fun loadPins(web: WebView) {
        AdminClient(this).mapCities { r ->
            runOnUiThread {
                val json = r.getOrNull()
                val cities = json?.optJSONArray("cities")
                // A failed fetch and a reply without a cities array both show the offline error.
                if (cities == null) {
                    web.evaluateJavascript("showErr('OFFLINE \u2014 tap retry')", null)
                } else {
                    // JSONArray.toString() produces a JSON literal, so it can be passed inline as
                    // the script argument.
                    web.evaluateJavascript("renderPins($cities)", null)
                }
            }
        }
    }
}
