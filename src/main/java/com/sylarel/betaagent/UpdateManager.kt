package com.sylarel.betaagent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.sylarel.betaagent.updates.SylarelRelease
import com.sylarel.betaagent.updates.SylarelUpdateClient
import java.util.concurrent.Executors

/**
 * Update check against the admin server using the signed-in session token; offers the update in a
 * dialog and downloads it in-app.
 */
object UpdateManager {
    private val ADMIN_URL get() = System.getProperty("sylarel.server") ?: "https://update-admin.example"

    /**
     * A single worker thread runs checks and downloads in submission order, so a download queued
     * during a check waits for the check to finish.
     */
    private val io = Executors.newSingleThreadExecutor()

    @Volatile
    private var running = false

    /** Launch check: silent unless an update is available. */
    fun checkOnLaunch(activity: Activity) {
        // A launch check is dropped silently while another check is running.
        if (running) return
        val client = AdminClient(activity)
        // With no session token no request is made. The token is read once here, and the supplier
        // passed to the client always returns this value.
        val token = client.updateBearerToken() ?: run {
            Log.w("SylarelUpdate", "check skipped: no session token")
            return
        }
        val base = ADMIN_URL
        if (base.isBlank()) {
            Log.w("SylarelUpdate", "check skipped: no admin url")
            return
        }
        // Set before queuing, so a second call made before the worker starts is turned away.
        running = true
        io.execute {
            try {
                val updater = SylarelUpdateClient(activity.applicationContext, base) { token }
                // A failure is only logged and then handled like "no update", so the launch check
                // stays silent.
                val result = runCatching { updater.check() }
                val exc = result.exceptionOrNull()
                if (exc != null) {
                    Log.w("SylarelUpdate", "check failed: ${exc.message}")
                }
                // A null result means the installed build is current, so nothing is shown.
                val release = result.getOrNull() ?: return@execute
                activity.runOnUiThread { showUpdateDialog(activity, updater, release) }
            } finally {
                // Reset in finally, so an error thrown here cannot leave later checks blocked.
                running = false
            }
        }
    }

    /**
     * Manual check — gives feedback (Toast for up-to-date / errors, dialog when a build is
     * available). Uses the signed-in session token; shows a message when no session exists.
     */
    fun checkNow(activity: Activity) {
        val token =
            AdminClient(activity).updateBearerToken() ?: run {
                toast(activity, "Update check needs an active login.")
                return
            }
        val base = ADMIN_URL
        if (base.isBlank()) {
            toast(activity, "Update server is not configured in this build.")
            return
        }
        // Token and URL are checked first, so the user gets the more specific message.
        if (running) {
            toast(activity, "Update check already running…")
            return
        }
        running = true
        toast(activity, "Checking for update…")
        io.execute {
            try {
                val updater = SylarelUpdateClient(activity.applicationContext, base) { token }
                val result = runCatching { updater.check() }
                activity.runOnUiThread {
                    // The activity may have closed during the network call, and no UI is shown for
                    // a finishing or destroyed activity.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    when {
                        result.isFailure ->
                            toast(activity, "Update check failed: ${result.exceptionOrNull()?.message ?: "network error"}")
                        result.getOrNull() == null ->
                            toast(activity, "App is up to date")
                        else ->
                            showUpdateDialog(activity, updater, result.getOrNull()!!)
                    }
                }
            } finally {
                running = false
            }
        }
    }

    /**
     * Any thread may call this. It posts to the UI thread and drops the message if the activity is
     * closing.
     */
    private fun toast(activity: Activity, msg: String) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Defaults to false, so a download is allowed when no flag has been stored.
     */
    private fun captureActive(activity: Activity): Boolean =
        activity.getSharedPreferences("sylarel_settings", Context.MODE_PRIVATE)
            .getBoolean(CaptureService.KEY_ACTIVE, false)

    private fun showUpdateDialog(
        activity: Activity,
        updater: SylarelUpdateClient,
        release: SylarelRelease,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Mandatory releases cannot be closed with back or an outside tap, but the negative button
        // still closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle("SYLAREL update ${release.versionName}")
            .setMessage(
                "New version ${release.versionName} is available." +
                    (if (release.notes.isNotBlank()) "\n\n${release.notes}" else "") +
                    (if (release.mandatory) "\n\nThis update is required." else ""),
            )
            .setCancelable(!release.mandatory)
            .setPositiveButton("Update") { _, _ ->
                startDownload(activity, updater, release)
            }
            .setNegativeButton(if (release.mandatory) "Later" else "Not now", null)
            .show()
    }

    private fun startDownload(
        activity: Activity,
        updater: SylarelUpdateClient,
        release: SylarelRelease,
    ) {
        // No download starts while a capture session is flagged. The user has to reopen the app to
        // be offered the update again.
        if (captureActive(activity)) {
            AlertDialog.Builder(activity)
                .setTitle("Update after capture")
                .setMessage(
                    "Live capture is running. Stop capture, then open the app again to update.",
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // The progress values are percentages, from 0 to 100.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        val status = TextView(activity).apply {
            text = "Downloading update..."
            setPadding(48, 24, 48, 8)
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(bar)
        }
        // Not cancelable, so it stays open while the worker keeps updating its views. Retry and
        // Cancel exist from the start (a dialog makes its buttons when shown) and stay hidden
        // until a failure.
        val dlg = AlertDialog.Builder(activity)
            .setTitle("SYLAREL update")
            .setView(box)
            .setCancelable(false)
            .setPositiveButton("Retry", null)
            .setNegativeButton("Cancel", null)
            .show()
        val choices = listOf(dlg.getButton(AlertDialog.BUTTON_POSITIVE), dlg.getButton(AlertDialog.BUTTON_NEGATIVE))
        choices.forEach { it.visibility = android.view.View.GONE }

        io.execute {
            try {
                // The progress callback runs on the worker thread, so each update is posted to the
                // UI thread.
                val apk = updater.downloadAndValidate(release) { p ->
                    activity.runOnUiThread {
                        bar.progress = p
                        status.text = "Downloading... $p%"
                    }
                }
                activity.runOnUiThread {
                    dlg.dismiss()
                    // Install is requested only after downloadAndValidate returns; any exception
                    // skips it.
                    updater.requestUserApprovedInstall(activity, apk)
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    status.text = "Download failed: ${e.message ?: "error"}"
                    // The hidden buttons show, with these listeners. Retry reruns the whole flow,
                    // including the capture check and a new progress dialog.
                    choices.forEach { it.visibility = android.view.View.VISIBLE }
                    dlg.setButton(android.content.DialogInterface.BUTTON_POSITIVE, "Retry") { _, _ ->
                        startDownload(activity, updater, release)
                    }
                    dlg.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, "Cancel") { _, _ ->
                        dlg.dismiss()
                    }
                }
            }
        }
    }
}
