/*
 * Sends text as an HTTP POST body through OkHttp as a task and stores the reply as responseText.
 * doStart and doRetry call load, which builds the request from url, headers, text and
 * requestContentType(), then enqueues it. OkHttp callbacks run off the task thread and post
 * results back through App.threadHost(). On a 2xx response the body is read into a string on the
 * callback thread and handed to handleText, which sets responseText and marks completionTask done.
 * Failures end the task through errorFinish with noConnection, loadError, internetAccessLocked or
 * an HttpError.
 */
package rs.core.net

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import rs.core.App
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.logDebug
import rs.core.service.CrashReporter
import rs.core.task.NoOpTask

class HttpPostTextTask(url: String, text: String) : BaseTextTask(url, text) {

    private var call: Call? = null
    private val client: OkHttpClient
    /**
     * Attached as a child in doInit and marked done by handleText; the interceptor passes it to
     * ProgressResponseBody for each response.
     */
    private val completionTask = NoOpTask()

    init {
        val builder = HttpClientFactory.newBuilder()
        builder.addNetworkInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalResponse: Response = chain.proceed(chain.request())
                return originalResponse.newBuilder()
                        .body(ProgressResponseBody(completionTask, checkNotNull(originalResponse.body)))
                        .build()
            }
        })
        // Each task builds its own client, because the interceptor captures this task's
        // completionTask.
        client = builder.build()
    }

    private fun onIoError(e: IOException) {
        // Cancelling the call surfaces as an IOException in onFailure, which is ignored here.
        if (isCancelled) {
            return
        }

        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", LocalizedStrings.translate("No connection"), e.message))
            return
        }

        errorFinish(RsError("loadError", LocalizedStrings.translate("Update error"), e.message))
    }

    private fun handleText(s: String?) {
        // A reply that arrives after cancellation is dropped, and completionTask stays not done.
        if (isCancelled) {
            return
        }

        responseText = s
        completionTask.done()
    }

    private fun load(manual: Boolean) {
        App.threadHost().start()
        UploadReporter.report(url, requestTag, priority, manual)

        if (NetworkState.isOffline()) {
            // Fails before any request is made, with a fixed debug code.
            val error = RsError("internetAccessLocked", "Update error")
            error.debugCode = "InternetAccessLocked"
            errorFinish(error)
            return
        }

        // toMediaTypeOrNull gives null for an unparsable type, so the body is then sent with no
        // content type. This line sits outside the try, so only URL and header errors are caught
        // below.
        val body = text.toRequestBody(requestContentType().toMediaTypeOrNull())
        val request: Request
        try {
            val builder = Request.Builder().url(url)
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }
            request = builder.post(body).build()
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
                // use closes the response on every path, including the early return.
                response.use { response ->
                    if (!response.isSuccessful) {
                        val error = HttpError(response.code,
                                LocalizedStrings.translate("Update error"), response.message)
                        App.threadHost().postTask { errorFinish(error) }
                        return
                    }

                    // The body is read fully on the callback thread before use closes the
                    // response; only the string is posted.
                    val s = response.body?.string()
                    App.threadHost().postTask { handleText(s) }
                }
            }
        })
    }

    override fun doCancel() {
        App.threadHost().start()
        // call is null if load returned before enqueuing.
        if (call != null) {
            call!!.cancel()
        }
    }

    override fun doInit() {
        super.doInit()
        add(completionTask)
    }

    override fun doRetry(manual: Boolean) {
        logDebug("AndroidPostTextTask.doRetry(), url=" + url)
        load(manual)
    }

    override fun doStart() {
        super.doStart()
        load(manual)
    }
}
