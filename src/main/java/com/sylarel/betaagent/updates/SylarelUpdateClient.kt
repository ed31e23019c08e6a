/*
 * Checks an HTTPS API origin for a newer build of the running app, downloads the offered APK with
 * resume and retries, and opens the system installer for it. check() turns the server's JSON into
 * a SylarelRelease and vets its fields. downloadAndValidate() streams that release into a partial
 * file while hashing it. finalizeDownload() then compares the SHA-256, checks the archive's
 * package, version and signers against the installed app, and renames the file into place. Every
 * request goes through openAuthenticated, which rejects any URL whose scheme, host or port differs
 * from the base.
 */
package com.sylarel.betaagent.updates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.sylarel.betaagent.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * bearerToken is a function, so the token is read again for every request rather than once at
 * construction.
 */
class SylarelUpdateClient(
    private val context: Context,
    baseUrl: String,
    private val bearerToken: () -> String
) {
    private val trustedBase = URL(baseUrl)

    /**
     * The base must be HTTPS outside debug builds, and must carry no path, so appended API paths
     * always start at the origin.
     */
    init {
        require(trustedBase.protocol == "https" || BuildConfig.DEBUG) { "SYLAREL update API requires HTTPS" }
        require(trustedBase.path == "" || trustedBase.path == "/") { "Use API origin only" }
    }

    /**
     * On API 28+ longVersionCode is read; older releases fall back to the int versionCode.
     */
    fun currentVersionCode(): Long = context.packageManager.getPackageInfo(context.packageName, 0).run {
        if (Build.VERSION.SDK_INT >= 28) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
    }

    fun check(): SylarelRelease? {
        val url = URL("${trustedBase.toExternalForm().trimEnd('/')}/v1/app-update/check?versionCode=${currentVersionCode()}")
        val conn = openAuthenticated(url)
        try {
            if (conn.responseCode != 200) error("update_check_http_${conn.responseCode}")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A missing updateAvailable flag counts as no update.
            if (!json.optBoolean("updateAvailable", false)) return null
            return SylarelRelease(
                versionCode = json.getLong("versionCode"),
                versionName = json.getString("versionName"),
                minSupportedVersionCode = json.getLong("minSupportedVersionCode"),
                mandatory = json.getBoolean("mandatory"),
                minSdk = json.getInt("minSdk"),
                sizeBytes = json.getLong("sizeBytes"),
                sha256 = json.getString("sha256").lowercase(),
                downloadUrl = json.getString("downloadUrl"),
                notes = json.optString("notes")
            ).also {
                // Missing JSON keys throw JSONException and failed checks throw
                // IllegalArgumentException; either leaves check() only after the finally block
                // disconnects.
                require(it.versionCode > currentVersionCode()) { "update_version_not_newer" }
                // The allowed size is 1 through 536,870,911 bytes.
                require(it.sizeBytes in 1 until 512L * 1024L * 1024L) { "invalid_download_size" }
                require(it.sha256.matches(Regex("^[a-f0-9]{64}$"))) { "invalid_sha256" }
                require(it.minSdk <= Build.VERSION.SDK_INT) { "android_version_too_old" }
                validateDownloadUrl(URL(it.downloadUrl))
            }
        } finally {
            conn.disconnect()
        }
    }

    fun downloadAndValidate(release: SylarelRelease, onProgress: (Int) -> Unit = {}): File {
        val sourceUrl = URL(release.downloadUrl)
        validateDownloadUrl(sourceUrl)
        val dir = File(context.filesDir, "updates").apply { mkdirs() }
        val partial = File(dir, "pending-${release.versionCode}.apk.part")
        val target = File(dir, "sylarel-${release.versionCode}.apk")
        // An existing final file is returned without rehashing; a file is only renamed to this
        // name after finalizeDownload has checked it.
        if (target.exists()) return target
        var lastFailure: Exception? = null
        val digest = MessageDigest.getInstance("SHA-256")
        for (attempt in 1..4) {
            var totalBytes = 0L
            var conn: HttpURLConnection? = null
            try {
                // The one digest is shared across attempts, so it restarts each time and is
                // refilled from the bytes already on disk.
                digest.reset()
                // Rehashing the existing partial makes the final hash cover the whole file when
                // the rest is appended.
                if (partial.exists()) {
                    partial.inputStream().buffered().use { input ->
                        val scratch = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(scratch)
                            if (n < 0) break
                            digest.update(scratch, 0, n)
                            totalBytes += n
                        }
                    }
                    // A partial larger than the declared size cannot be resumed, so it is
                    // discarded and the download starts over.
                    if (totalBytes > release.sizeBytes) {
                        partial.delete()
                        digest.reset()
                        totalBytes = 0L
                    }
                }
                // A partial that is already complete is finalized without any network call.
                if (totalBytes == release.sizeBytes) return finalizeDownload(partial, target, digest, release)
                conn = openAuthenticated(sourceUrl, totalBytes.takeIf { it > 0 })
                // A 200 answer to a Range request means the server sent the whole body, so the
                // partial is dropped and writing restarts with append off.
                if (totalBytes > 0 && conn.responseCode == HttpURLConnection.HTTP_OK) {
                    partial.delete()
                    digest.reset()
                    totalBytes = 0L
                }
                // Expects 206 when resuming and 200 for a fresh download.
                require(conn.responseCode == if (totalBytes > 0) HttpURLConnection.HTTP_PARTIAL else HttpURLConnection.HTTP_OK) {
                    "update_download_http_${conn.responseCode}"
                }
                conn.inputStream.use { input ->
                    FileOutputStream(partial, totalBytes > 0).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            totalBytes += n
                            // Stops as soon as the stream overruns the declared size, before the
                            // extra bytes are hashed or written.
                            if (totalBytes > release.sizeBytes) throw SecurityException("apk_size_exceeded")
                            digest.update(buffer, 0, n)
                            output.write(buffer, 0, n)
                            // For example, 50 of 200 bytes reports 25.
                            onProgress(((totalBytes * 100) / release.sizeBytes).toInt().coerceIn(0, 100))
                        }
                        // Syncing pushes the bytes to storage, so a later attempt or run can
                        // resume from them.
                        output.fd.sync()
                    }
                }
                // A short stream fails here; the next attempt resumes from the bytes already
                // written.
                require(totalBytes == release.sizeBytes) { "apk_size_mismatch" }
                return finalizeDownload(partial, target, digest, release)
            } catch (e: Exception) {
                // Every exception is caught, including checksum and identity failures. The waits
                // grow 1.5, 3, 4.5 and 6 seconds over the four attempts.
                lastFailure = e
                Thread.sleep(1500L * attempt)
            } finally {
                conn?.disconnect()
            }
        }
        // After four failed attempts the partial is removed and the last error is rethrown.
        partial.delete()
        throw lastFailure ?: IllegalStateException("update_download_failed")
    }

    private fun finalizeDownload(partial: File, target: File, digest: MessageDigest, release: SylarelRelease): File {
        // digest() completes the hash; each byte becomes two lowercase hex digits.
        val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actualSha.equals(release.sha256, ignoreCase = true)) {
            partial.delete()
            throw SecurityException("apk_checksum_mismatch")
        }
        // A file can pass a (possibly server-chosen) checksum while not being
        // a supported SYLAREL APK. Validate package, version and signing
        // certificates before the downloaded file is put in its final place.
        validateApkIdentity(partial, release.versionCode)
        // Any old target is removed first, and a failed delete stops the rename.
        if (target.exists() && !target.delete()) error("cannot_remove_old_download")
        if (!partial.renameTo(target)) error("cannot_finalize_apk")
        return target
    }

    /**
     * Redirects are disabled, so a response cannot move the client to another origin. The Range
     * header is sent only when resumeFrom is non-null.
     */
    private fun openAuthenticated(url: URL, resumeFrom: Long? = null): HttpURLConnection {
        validateApiOrigin(url)
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer ${bearerToken()}")
            setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
            setRequestProperty("Cache-Control", "no-store")
            resumeFrom?.let { setRequestProperty("Range", "bytes=$it-") }
        }
    }

    /**
     * The scheme, host (case-insensitive) and port must all match the base.
     */
    private fun validateApiOrigin(url: URL) {
        require(
            url.protocol == trustedBase.protocol &&
            (url.protocol == "https" || BuildConfig.DEBUG) &&
            url.host.equals(trustedBase.host, ignoreCase = true) &&
            url.port == trustedBase.port
        ) { "untrusted_update_origin: got ${url.toExternalForm()} base ${trustedBase.toExternalForm()}" }
    }

    private fun validateDownloadUrl(url: URL) {
        validateApiOrigin(url)
        // Only the exact path is checked; the query string is left to the server.
        require(url.path == "/v1/app-update/download") { "untrusted_download_path" }
    }

    /**
     * The archive's version must equal the release's versionCode and exceed the installed one.
     */
    private fun validateApkIdentity(apk: File, requiredVersionCode: Long) {
        val pm = context.packageManager
        val info = if (Build.VERSION.SDK_INT >= 28) {
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
        } ?: throw SecurityException("invalid_apk")
        if (info.packageName != context.packageName) throw SecurityException("wrong_package_name")
        val newVersion = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        if (newVersion != requiredVersionCode || newVersion <= currentVersionCode()) {
            throw SecurityException("apk_version_mismatch")
        }
        val installed = if (Build.VERSION.SDK_INT >= 28) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        }
        val installedSigners = if (Build.VERSION.SDK_INT >= 28) {
            installed.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") installed.signatures
        }
        val newSigners = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        // The signer sets are compared as strings, and their counts must also match; an empty set
        // on either side is rejected.
        val installedHashes = installedSigners?.map { it.toCharsString() }?.toSet().orEmpty()
        val newHashes = newSigners?.map { it.toCharsString() }?.toSet().orEmpty()
        if (installedHashes.isEmpty() || newHashes.isEmpty() ||
            installedSigners?.size != newSigners?.size || installedHashes != newHashes
        ) {
            throw SecurityException("apk_signing_certificate_mismatch")
        }
    }

    fun requestUserApprovedInstall(activity: Activity, downloadedApk: File) {
        // Without the unknown-sources permission the settings screen opens and the method returns,
        // so the caller must call it again once the user allows it.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside the
        // paths configured for this authority.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updateprovider", downloadedApk)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, since it cannot read the
            // app's private files directly.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }
}
