/*
 * Sends a multipart form POST with OkHttp and shows one combined progress bar. Upload progress
 * fills the first half, and response download progress fills the second; both are posted to a
 * NoOpTask child on the App thread. The client is built in init with a network interceptor that
 * wraps each response body, so body reads report download progress through ProgressForwarder.
 * doStart and doRetry call load, which checks offline state, builds the body from formData and
 * enqueues the call. OkHttp callbacks post results back to the App thread: failures become RsError
 * values, and success stores headers, bytes and content type, then marks progressTask done.
 */
package rs.core.net

import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rs.core.App
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.task.NoOpTask

class UploadTask(url: String) : MultipartFormUploadTask(url) {

    private lateinit var call: Call
    /**
     * Receives every progress update for this upload, and its done() call marks a successful
     * response.
     */
    private val progressTask = NoOpTask()

    /**
     * Number of 100-point stages in the combined range: upload, then download.
     */
    private val progressScale: Int = 2

    internal fun reportDownloadProgress(percent: Int) {
        p("onProgress(), downloading mask: $percent%")
        publishProgress(percent, 1)
    }

    // Upload fills the first 100 points of the range (stage 0), download the next 100 (stage 1)
    private fun publishProgress(p: Int, stage: Int) {
        // Example: download at 50% gives completed = 50 + 100 = 150 of 200, so finalP = 75; upload
        // at 50% gives 25. The cap at 200 keeps finalP at 100 or below.
        val total = 100 * progressScale
        val completed = (p + 100 * stage).coerceAtMost(total)
        val finalP = ((completed.toFloat() / total) * 100).toInt()
        App.thread().postTask { updateProgress(finalP, 100) }
    }

    /** Milliseconds the photo took to upload; 0 until it has. */
    var uploadTime = 0L
        private set

    internal fun setUploadTime(ms: Long) {
        uploadTime = ms
    }

    internal fun reportUploadProgress(percent: Int) {
        publishProgress(percent, 0)
    }


    private fun updateProgress(current: Int, total: Int) {
        progressTask.progress(current, total)
    }


    private val client: OkHttpClient

    override fun doInit() {
        super.doInit()
        // progressTask is added as a child here, before any request can post progress or done() to
        // it.
        add(progressTask)
    }

    /**
     * OkHttp reports a cancelled call through onFailure too, and this early return keeps a cancel
     * from finishing as an error. Otherwise, a fresh connectivity check picks noConnection or
     * loadError.
     */
    private fun handleIoError(e: IOException) {
        if (isCancelled) return
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", LocalizedStrings.translate("No connection"), e.message))
        } else {
            errorFinish(RsError("loadError", LocalizedStrings.translate("Update error"), e.message))
        }
    }

    private fun load(debug: Boolean) {
        App.thread().start()
        UploadReporter.report(url, requestParams(), requestHeaders(), debug)
        // When offline, the task ends with an internetAccessLocked error before any request is
        // built.
        if (NetworkState.isOffline()) {
            val e = RsError("internetAccessLocked", "Update error")
            e.debugCode = "InternetAccessLocked"
            errorFinish(e)
            return
        }

        val request: Request
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Only String and FilePart values are accepted; any other type makes error() throw
            // IllegalStateException, which the catch below does not handle.
            for ((key, data) in formData()) {
                when (data) {
                    is String -> builder.addFormDataPart(key, data)
                    is FilePart -> {
                        // Each file part gets its own LongRef, shared only with its own listener.
                        val startTime = Ref.LongRef()
                        val progressListener = UploadProgressListener(data, startTime, this)
                        // A content type that doesn't parse makes checkNotNull throw
                        // IllegalStateException, not the IllegalArgumentException caught below.
                        builder.addFormDataPart(key, data.fileName(), ProgressRequestBody(
                            data.bytes(),
                            progressListener,
                            checkNotNull(data.contentType().toMediaTypeOrNull())
                        ))
                    }
                    else -> error("Unexpected value type: $data")
                }
            }
            val body = MultipartRequestBody(builder.build(), null)
            request = Request.Builder()
                .url(url)
                .post(body)
                .build()
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL; the URL is
            // attached to the crash report before the task finishes with an error.
            CrashReporter.setString("url", url)
            CrashReporter.recordException(e)
            errorFinish(RsError(e, e.message))
            return
        }

        // call is assigned only here, which is why doCancel checks isInitialized first.
        call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp runs these callbacks on its own threads, so task state changes are posted
                // to the App thread.
                App.thread().postTask { handleIoError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response finishes with an HttpError carrying the status code and
                // message. The response is closed to release the connection, and any close failure
                // is ignored.
                if (!response.isSuccessful) {
                    val error = HttpError(response.code, LocalizedStrings.translate("Error"), response.message)
                    App.thread().postTask { errorFinish(error) }
                    try {
                        response.close()
                    } catch (ignore: Throwable) {
                    }
                    return
                }

                // Headers are copied in order, and a repeated name keeps only its last value. The
                // body is read fully on the OkHttp thread, and that read drives download progress
                // through the interceptor's wrapper.
                response.use {
                    val headers: MutableMap<String, String> = LinkedHashMap()
                    for ((first, second) in response.headers) headers[first] = second
                    responseHeaders = headers
                    responseBytes = response.body?.byteStream()?.readBytes()
                    setResponseContentType(response.body?.contentType()?.toString())
                    // Only completion is posted; responseHeaders, responseBytes and the content
                    // type are set on the OkHttp thread before it.
                    App.thread().postTask { progressTask.done() }
                }
            }
        })
    }

    init {
        val builder = HttpClientFactory.newBuilder()
        // Every response from this client has its body wrapped, so reading it reports progress to
        // this task.
        builder.addNetworkInterceptor(Interceptor { chain ->
            val response = chain.proceed(chain.request())
            response.newBuilder().body(
                ProgressResponseBody(
                    null,
                    checkNotNull(response.body),
                    ProgressForwarder(this)
                )
            ).build()
        })
        client = builder.build()
    }

    override fun doCancel() {
        App.thread().start()
        // Cancelling before load has created a call does nothing here.
        if (::call.isInitialized) call.cancel()
    }

    override fun doRetry(manual: Boolean) {
        p("AndroidMultipartFormUploadTask.doRetry(), url=$url")
        // The manual flag is passed to load as its debug argument for UploadReporter.
        load(manual)
    }

    override fun doStart() {
        super.doStart()
        // Passes the inherited manual flag as load's debug argument.
        load(manual)
    }

    companion object
}
