/*
 * Each openStream call returns a fresh stream that reads the held bytes from the start.
 */
package yo.lib.util.stream

import java.io.ByteArrayInputStream
import java.io.InputStream

class ByteArrayStreamSource(
    private val bytes: ByteArray
) : StreamSource() {

    override fun openStream(): InputStream? {
        return ByteArrayInputStream(bytes)
    }
}
