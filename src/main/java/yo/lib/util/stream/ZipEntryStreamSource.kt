/*
 * Reads one entry from a ZipFile; the returned stream stops working once zipFile is closed.
 */
package yo.lib.util.stream

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ZipEntryStreamSource(
    private val zipEnry: ZipEntry,
    private val zipFile: ZipFile
) : StreamSource() {

    override fun openStream(): InputStream {
        return zipFile.getInputStream(zipEnry)
    }
}
