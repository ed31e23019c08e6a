package com.sylarel.betaagent.location

import android.content.Context
import android.content.Intent
import android.net.Uri

class SylarelLocationScanContext {
    /**
     * 3 * 60 * 1000 = 180000 ms.
     */
    private val ttlMs = 3 * 60 * 1000L
    @Volatile private var target: SylarelScanTarget? = null
    private var consecutiveMatchingFrames = 0
    private var lastFrameMs = 0L

    companion object {
        /**
         * Volatile, so a context swapped in by replace is seen by every thread reading shared.
         */
        @Volatile
        private var sharedContext = SylarelLocationScanContext()

        val shared: SylarelLocationScanContext
            get() = sharedContext

        fun replace(ctx: SylarelLocationScanContext) {
            sharedContext = ctx
        }
    }

    val active: Boolean
        get() = target != null

    val sessionId: String?
        get() = target?.scanSessionId

    val targetHandle: String?
        get() = target?.instagramHandle

    @Synchronized
    fun begin(serverValidatedTarget: SylarelScanTarget): Boolean {
        // An invalid target returns false and leaves any previous target in place.
        if (serverValidatedTarget.creatorId.isBlank()) return false
        if (serverValidatedTarget.scanSessionId.isBlank()) return false
        val handle = normalized(serverValidatedTarget.instagramHandle) ?: return false
        // startedAtMs is reset to now, so the TTL always counts from this call.
        target = serverValidatedTarget.copy(
            instagramHandle = handle,
            startedAtMs = System.currentTimeMillis(),
        )
        consecutiveMatchingFrames = 0
        lastFrameMs = 0L
        return true
    }

    /** Returns the target only after two consecutive fresh frames show its handle in the header. */
    @Synchronized
    fun matchingTargetForFrame(visibleHeaderHandle: String?, capturedAtMs: Long): SylarelScanTarget? {
        val current = target ?: return null
        // Frames from before begin are ignored. Once the TTL is exceeded the session is stopped,
        // and later frames return null.
        if (capturedAtMs < current.startedAtMs || capturedAtMs - current.startedAtMs > ttlMs) {
            if (capturedAtMs - current.startedAtMs > ttlMs) stop()
            return null
        }
        // Frames with old or repeated timestamps are ignored and leave the match count unchanged.
        if (capturedAtMs <= lastFrameMs) return null
        lastFrameMs = capturedAtMs
        val visible = normalized(visibleHeaderHandle)
        // A missing or unparsable header handle also resets the count.
        if (visible != current.instagramHandle) {
            consecutiveMatchingFrames = 0
            return null
        }
        // For example, matching frames at 1000 and 1500 ms return null and then the target. A
        // mismatch in between restarts the count at zero.
        consecutiveMatchingFrames++
        return if (consecutiveMatchingFrames >= 2) current else null
    }

    @Synchronized
    fun stop() {
        target = null
        consecutiveMatchingFrames = 0
        lastFrameMs = 0L
    }

    fun openInstagram(context: Context, target: SylarelScanTarget) {
        val handle = normalized(target.instagramHandle)
            ?: throw IllegalArgumentException("Invalid Instagram handle")
        val uri = Uri.parse("https://www.instagram.com/$handle/")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Required when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun normalized(handle: String?): String? {
        if (handle == null) return null
        // For example, " @Some.User " becomes "some.user". Other characters, an empty handle or
        // more than 30 characters give null.
        val clean = handle.trim().removePrefix("@").lowercase()
        return clean.takeIf { it.matches(Regex("^[a-z0-9._]{1,30}$")) }
    }
}
