/*
 * Holds the single current capture state. dispatch reduces each event under a lock, so events from
 * any thread apply one at a time, and then posts the resulting state to every listener on the main
 * thread.
 */
package com.sylarel.betaagent

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** Process-wide holder of the capture state: reduces each dispatched event and tells listeners. */
object CaptureHub {
    @Volatile
    var state: CaptureUiState = CaptureUiState()
        private set
    private val listeners = CopyOnWriteArrayList<(CaptureUiState) -> Unit>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun dispatch(event: CaptureEvent) {
        val next = synchronized(this) {
            CaptureStateReducer.reduce(state, event).also { state = it }
        }
        // Listeners receive the state this event produced, even when a later dispatch has already
        // replaced state by the time the post runs.
        main.post { listeners.forEach { it(next) } }
    }

    fun addListener(listener: (CaptureUiState) -> Unit) { listeners += listener }

    fun removeListener(listener: (CaptureUiState) -> Unit) { listeners -= listener }
}
