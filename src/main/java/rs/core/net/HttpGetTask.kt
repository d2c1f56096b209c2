/*
 * Runs an HTTP GET through OkHttp as a task and hands the successful response to a subclass.
 * doStart and doRetry call load, which builds the request from url and headers and enqueues it.
 * The OkHttp callbacks run off the task thread, so they post every state change back through
 * App.threadHost(). On a 2xx response the headers and content type are copied onto the task,
 * handleResponse reads the body, and finishTask is marked done. A network interceptor wraps each
 * body so that every read posts byte progress to finishTask.
 */
package rs.core.net

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import rs.core.App
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.logDebug
import rs.core.service.CrashReporter
import rs.core.task.NoOpTask

abstract class HttpGetTask(url: String) : BaseHttpTask(url) {

    /**
     * Set by load and kept for doCancel; it stays null if load returned before enqueuing.
     */
    private var call: Call? = null
    /**
     * Each task builds its own client, because the interceptor captures this task to report
     * progress on its finishTask.
     */
    private val client: OkHttpClient
    private val finishTask = NoOpTask()

    init {
        val builder = HttpClientFactory.newBuilder()
        builder.addNetworkInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                // checkNotNull throws IllegalStateException if the network response has no body;
                // otherwise the body is swapped for a ProgressBody that reports each read.
                val originalResponse: Response = chain.proceed(chain.request())
                return originalResponse.newBuilder()
                        .body(ProgressBody(this@HttpGetTask, checkNotNull(originalResponse.body)))
                        .build()
            }
        })
        client = builder.build()
    }

    /**
     * Called on the OkHttp callback thread inside response.use, so the body must be read here,
     * because it is closed afterwards. A thrown exception finishes the task with loadError.
     */
    protected abstract fun handleResponse(response: Response)

    private fun onIoError(e: IOException) {
        // Cancelling the call makes OkHttp report an IOException through onFailure; this return
        // keeps a cancellation from becoming an error.
        if (isCancelled) {
            return
        }

        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", LocalizedStrings.translate("No connection"), e.message))
            return
        }

        // Falls back to toString when the exception has no message.
        errorFinish(RsError("loadError", LocalizedStrings.translate("Update error"), e.message
                ?: e.toString()))
    }

    private fun load(manual: Boolean) {
        App.threadHost().start()
        UploadReporter.report(url, requestTag, priority, manual)

        // Fails before any request is made, with a fixed debug code.
        if (NetworkState.isOffline()) {
            val error = RsError("internetAccessLocked", "Update error")
            error.debugCode = "InternetAccessLocked"
            errorFinish(error)
            return
        }

        val request: Request
        try {
            val builder = Request.Builder().url(url)
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }
            request = builder.build()
        } catch (e: IllegalArgumentException) {
            CrashReporter.setString("url", url)
            CrashReporter.recordException(e)
            errorFinish(RsError(e, e.message))
            return
        }

        call = client.newCall(request)
        call!!.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                App.threadHost().postTask { onIoError(e) }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns.
                response.use { response ->
                    if (!response.isSuccessful) {
                        val error = HttpError(response.code,
                                LocalizedStrings.translate("Update error"), response.message)
                        App.threadHost().postTask { errorFinish(error) }
                        return
                    }

                    // Получаем заголовки ответа
                    val headers = LinkedHashMap<String, String>()
                    // A repeated header name keeps only its last value, so two Set-Cookie lines
                    // leave only the second.
                    for ((first, second) in response.headers) {
                        headers[first] = second
                    }
                    responseHeaders = headers

                    val contentType = response.body?.contentType()
                    this@HttpGetTask.contentType = contentType?.toString()
                    try {
                        handleResponse(response)
                    } catch (e: Exception) {
                        // The isFinished check skips the error if the task has already finished by
                        // the time the post runs.
                        App.threadHost().postTask {
                            if (!isFinished) {
                                val error = RsError("loadError", e, e.localizedMessage)
                                error.debugCode = e.message
                                errorFinish(error)
                            }
                        }
                        return
                    }

                    // Посылаем сигнал о завершении операции.
                    App.threadHost().postTask { if (!isCancelled) finishTask.done() }
                }
            }
        })
    }

    override fun doCancel() {
        App.threadHost().start()
        // call is null if load never reached enqueue.
        if (call != null) {
            call!!.cancel()
        }
    }

    override fun doInit() {
        super.doInit()
        // finishTask is attached as a child; the success path marks it done and ProgressSource
        // reports progress on it.
        add(finishTask)
    }

    override fun doRetry(manual: Boolean) {
        logDebug("AndroidHttpGetDataTask.doRetry(), url=" + url)
        load(manual)
    }

    override fun doStart() {
        super.doStart()
        load(manual)
    }

    private class ProgressBody(
            private val host: HttpGetTask,
            private val body: ResponseBody
    ) : ResponseBody() {

        /**
         * Created once on first use, so repeated source() calls share one buffer and one byte
         * count.
         */
        private val lazySource: BufferedSource by lazy { wrapSource(body.source()).buffer() }

        override fun contentLength(): Long {
            return body.contentLength()
        }

        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun source(): BufferedSource {
            return lazySource
        }

        private fun wrapSource(delegate: Source): Source {
            return ProgressSource(delegate, this)
        }

        private class ProgressSource(
                delegate: Source,
                private val progressBody: ProgressBody
        ) : ForwardingSource(delegate) {

            private var bytesRead = 0

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val l = super.read(sink, byteCount)
                if (l != -1L) {
                    // Running total, and the end-of-stream -1 is not added. With reads of 8192 and
                    // 1808 bytes and contentLength 10000, progress is posted as (8192, 10000),
                    // then (10000, 10000), then (10000, 10000) again for the final -1 read.
                    bytesRead += l.toInt()
                }

                // contentLength() is -1 when the length is unknown, and that value is passed on as
                // is.
                val contentLength = progressBody.body.contentLength().toInt()
                val readSoFar = bytesRead
                App.threadHost().postTask { progressBody.host.finishTask.progress(readSoFar, contentLength) }

                return l
            }
        }
    }
}
