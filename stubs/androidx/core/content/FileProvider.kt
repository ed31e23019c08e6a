// Stand-in for androidx.core.content.FileProvider, which no registry here serves: shares files
// under the paths that the provider's android.support.FILE_PROVIDER_PATHS meta-data lists
// (files-path and cache-path) as content://authority/name/relative-path URIs.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = if (uri.path.orEmpty().endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val root = roots(context!!, uri.authority!!)[segments.first()] ?: throw SecurityException("unknown path $uri")
        return ParcelFileDescriptor.open(File(root, segments.drop(1).joinToString("/")), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                val base = root.canonicalPath
                if (path.startsWith("$base/")) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .appendPath(name).appendEncodedPath(Uri.encode(path.removePrefix("$base/"), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val dir = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    else -> continue
                }
                roots[parser.getAttributeValue(null, "name")] = File(dir, parser.getAttributeValue(null, "path") ?: "")
            }
            return roots
        }
    }
}
