/*
 * Opens a new FileInputStream per call; a missing file throws FileNotFoundException.
 */
package yo.lib.util.stream

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class FileStreamSource(
    private val file: File
) : StreamSource() {

    override fun openStream(): InputStream? {
        return FileInputStream(file)
    }
}
