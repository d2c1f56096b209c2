/*
 * Opens a zip archive from a content Uri and reads entries in order. It returns the ZipInputStream
 * positioned at the first entry whose name equals fileName exactly, so reading it yields only that
 * entry's bytes. If no entry matches, the stream is closed and null is returned.
 */
package yo.lib.util.stream

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.util.zip.ZipInputStream

class ZipContentStreamSource(
    private val context: Context,
    private val uri: Uri,
    private val fileName: String
) : StreamSource() {

    override fun openStream(): InputStream? {
        val stream = context.contentResolver.openInputStream(uri)
        val zis = ZipInputStream(stream)
        while (true) {
            // The archive is closed before a read error is rethrown, so a corrupt zip does not
            // leave the content stream open.
            val entry = try { zis.nextEntry } catch (e: Exception) { zis.close(); throw e } ?: break
            if (entry.name == this.fileName) return zis
        }
        zis.close()
        return null
    }
}
