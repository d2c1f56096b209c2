package rs.core.android

import java.io.InputStream

object StreamUtil {
    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    @JvmStatic
    fun readText(stream: InputStream): String = stream.bufferedReader().use { it.readText() }
}
