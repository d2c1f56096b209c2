package rs.core.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Sends bytes in chunks and tells the callback: onComplete before the first byte, onProgress
 * after each chunk and onError once all is written.
 */
class ProgressRequestBody(
    private val bytes: ByteArray,
    private val callback: NetCallback,
    private val mediaType: MediaType
) : RequestBody() {
    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        callback.onComplete()
        var offset = 0
        while (offset < bytes.size) {
            val n = minOf(CHUNK, bytes.size - offset)
            sink.write(bytes, offset, n)
            offset += n
            callback.onProgress(offset.toLong(), bytes.size.toLong())
        }
        callback.onError()
    }

    companion object {
        private const val CHUNK = 8192
    }
}
