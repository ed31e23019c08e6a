package com.sylarel.betaagent

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/**
 * Surfaces why the OS last ended this process, including silent background deaths such as
 * force-stop, the app being swiped away, a freeze or a package update.
 * Android 11+ (API 30) keeps a short history of process exit reasons.
 */
object ExitReasons {

    data class Exit(val reason: Int, val status: Int, val timestamp: Long, val description: String?)

    /** The most recent process-exit record, or null on Android < 11 / no record. */
    fun lastExit(context: Context): Exit? {
        /**
         * getHistoricalProcessExitReasons exists only from API 30.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return null
            // Pid 0 means any process of this package, and a limit of 1 returns only the newest
            // record.
            val info = am.getHistoricalProcessExitReasons(context.packageName, 0, 1)?.firstOrNull()
                ?: return null
            Exit(info.reason, info.status, info.timestamp, info.description)
        } catch (e: Exception) {
            // Any failure is reported as null, so callers cannot tell it apart from having no
            // record.
            null
        }
    }

    /** Plain-language reason for the record. */
    fun describe(exit: Exit?): String = when (exit?.reason) {
        null -> "Android did not report why (this Android version keeps no record)."
        ApplicationExitInfo.REASON_LOW_MEMORY ->
            "Android closed SYLAREL to free memory."
        ApplicationExitInfo.REASON_FREEZER ->
            "Android froze SYLAREL in the background."
        ApplicationExitInfo.REASON_PACKAGE_UPDATED, ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE ->
            "SYLAREL was updated or reinstalled while capture was running."
        ApplicationExitInfo.REASON_USER_REQUESTED ->
            "SYLAREL was force-stopped or closed by the user (Settings or Recent apps)."
        ApplicationExitInfo.REASON_USER_STOPPED ->
            "SYLAREL was stopped by the user from the system's task manager."
        ApplicationExitInfo.REASON_DEPENDENCY_DIED ->
            "A process SYLAREL depends on ended."
        ApplicationExitInfo.REASON_EXIT_SELF ->
            "SYLAREL's process ended itself."
        ApplicationExitInfo.REASON_SIGNALED ->
            "Android stopped SYLAREL with a system signal (often a battery saver or the app being swiped away in Recent apps)."
        ApplicationExitInfo.REASON_CRASH ->
            "SYLAREL crashed (see CRASH entries in the diagnostics log)."
        ApplicationExitInfo.REASON_CRASH_NATIVE ->
            "SYLAREL crashed in native code (likely text recognition)."
        ApplicationExitInfo.REASON_ANR ->
            "SYLAREL stopped responding and Android closed it."
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ->
            "SYLAREL failed to start."
        ApplicationExitInfo.REASON_PERMISSION_CHANGE ->
            "A permission was changed in Settings, so Android restarted SYLAREL."
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ->
            "Android stopped SYLAREL for using too many resources (battery/CPU)."
        else -> "Android ended SYLAREL's process (reason code ${exit.reason})."
    }

    /** One-line form for diagnostics. */
    fun diagnostic(exit: Exit?): String =
        if (exit == null) "exit reason unavailable (Android ${Build.VERSION.SDK_INT})"
        else "exit reason=${exit.reason} status=${exit.status} at=${exit.timestamp}"
}
