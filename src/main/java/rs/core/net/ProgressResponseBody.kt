package rs.core.net

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import rs.core.App
import rs.core.task.Task2

/**
 * Passes a response body through and reports how much of it was read: as progress of task, on
 * the task thread, and in percent to listener, on the reading thread.
 */
class ProgressResponseBody(
    private val task: Task2?,
    private val body: ResponseBody,
    private val listener: ((Int) -> Unit)? = null
) : ResponseBody() {
    private val source: BufferedSource by lazy {
        object : ForwardingSource(body.source()) {
            private var bytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val n = super.read(sink, byteCount)
                if (n != -1L) bytesRead += n
                val total = body.contentLength()
                if (task != null) {
                    val read = bytesRead.toInt()
                    App.threadHost().postTask { task.progress(read, total.toInt()) }
                }
                if (listener != null && total > 0) listener.invoke((bytesRead * 100 / total).toInt())
                return n
            }
        }.buffer()
    }

    override fun contentLength(): Long = body.contentLength()

    override fun contentType(): MediaType? = body.contentType()

    override fun source(): BufferedSource = source
}
