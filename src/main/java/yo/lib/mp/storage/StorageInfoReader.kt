/*
 * Classifies a content URI string as a directory, a .yla file or an image, and returns its name
 * and MIME type. It returns null when the document is none of these or can't be read. getInfoSafe
 * sends document URIs to queryTreeInfo, which reads them through DocumentFile, and every other URI
 * to queryInfo, which runs a ContentResolver query. getInfoSafe also catches the security,
 * argument and state exceptions that these lookups throw.
 */
package yo.lib.mp.storage

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import java.util.Locale
import rs.core.AppContext
import rs.core.file.FileSaver
import rs.lib.AppLog
import rs.lib.android.util.CursorUtil

object StorageInfoReader {
    /**
     * Resolved from AppContext on every access.
     */
    private val context: Context
        get() = AppContext.context()

    /**
     * Reads only the first row of the query. The result is valid when either the display name or
     * the MIME type marks a .yla file or an image.
     */
    private fun queryInfo(context: Context, uri: Uri): PromoFileInfo? {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        val out = PromoFileInfo()
        var name = ""
        var mimeType: String? = null
        var valid = false
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = CursorUtil.getColumnString(cursor, OpenableColumns.DISPLAY_NAME) ?: ""
                mimeType = CursorUtil.getColumnString(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE)

                // The name is lowercased before the extension checks, so "Photo.JPG" counts as an
                // image. A name with any other extension can still qualify through its MIME type,
                // and both flags can end up set.
                if (!name.isNullOrEmpty()) {
                    val n = name.lowercase(Locale.getDefault())
                    if (n.endsWith(".yla")) {
                        out.yla = true
                        valid = true
                    } else if (n.endsWith(".jpeg") || n.endsWith(".jpg") || n.endsWith(".png")) {
                        out.image = true
                        valid = true
                    }
                }
                if ("application/yowindow" == mimeType) {
                    out.yla = true
                    valid = true
                }
                if (FileSaver.isImageMime(mimeType)) {
                    out.image = true
                    valid = true
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close()
        }
        if (!valid) return null

        out.title = name
        out.mimeType = mimeType
        return out
    }

    private fun queryTreeInfo(context: Context, uri: Uri): PromoFileInfo? {
        val doc = DocumentFile.fromSingleUri(context, uri)
        // Directories are returned without further checks. Files qualify by extension alone, and
        // their MIME type is not consulted here.
        if (doc == null || !doc.exists()) return null

        val out = PromoFileInfo()
        out.directory = doc.isDirectory
        // A document without a name yields null.
        out.title = doc.name ?: return null
        out.mimeType = doc.type

        if (doc.isDirectory) return out

        val n = out.title.lowercase(Locale.getDefault())
        if (n.endsWith(".yla")) {
            out.yla = true
            return out
        }

        if (n.endsWith(".jpeg") || n.endsWith(".jpg") || n.endsWith(".png")) {
            out.image = true
            return out
        }

        return null
    }

    @JvmStatic
    fun getInfoSafe(uriString: String): PromoFileInfo? {
        val uri = Uri.parse(uriString)
        try {
            return if (DocumentFile.isDocumentUri(context, uri)) {
                queryTreeInfo(context, uri)
            } else {
                queryInfo(context, uri)
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            AppLog.logTagged("DocumentsApiUtils", "getInfoSafe: error opening $uri")
            AppLog.logTagged("DocumentsApiUtils", "getInfoSafe: error $e")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // Below API level 29 an IllegalArgumentException is rethrown to the caller; from 29 on
            // it is swallowed like the others, and null is returned.
            if (Build.VERSION.SDK_INT < 29) throw e
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return null
    }
}
