// Stand-in for Play services' Task (com.google.android.gms.tasks.Task), which ML Kit returns and
// no registry here serves: a result that arrives later, handed to its listeners on the main
// thread as ML Kit does. Only the members this app calls.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var result: Result<T>? = null
    private val waiting = mutableListOf<(Result<T>) -> Unit>()

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> =
        on { r -> r.onSuccess { listener.onSuccess(it) } }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        on { r -> r.exceptionOrNull()?.let { listener.onFailure(it as? Exception ?: RuntimeException(it)) } }

    private fun on(listener: (Result<T>) -> Unit): Task<T> {
        val done = synchronized(this) { result.also { if (it == null) waiting += listener } }
        if (done != null) main.post { listener(done) }
        return this
    }

    /** Any thread: stores the result and runs the listeners on the main thread. */
    internal fun complete(r: Result<T>) {
        val listeners = synchronized(this) { result = r; waiting.toList().also { waiting.clear() } }
        main.post { listeners.forEach { it(r) } }
    }
}
