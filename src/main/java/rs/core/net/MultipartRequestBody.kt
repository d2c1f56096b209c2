package rs.core.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * The multipart body as it is, with an optional callback told when it has been written.
 */
class MultipartRequestBody(private val body: RequestBody, private val callback: NetCallback?) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        body.writeTo(sink)
        callback?.onComplete()
    }
}
