/*
 * Downloads a file over HTTP into a destination directory as a task, writing a ".download"
 * temporary file and renaming it to the final name once the body has been read. doStart and
 * doRetry create a Main-dispatcher scope and call startDownload, which launches one coroutine that
 * does file and network work on the IO dispatcher and reports progress back on Main. Any exception
 * thrown in that coroutine goes to DownloadExceptionHandler, which builds an RsError and calls
 * errorFinish. doFinish and doRetry cancel the scope, and the optional NetTask tracker is finished
 * with the outcome.
 */
package rs.core.net

import android.net.Uri
import java.io.File
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.buffer
import okio.sink
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.Analytics
import rs.core.task.TaskEvent

class HttpFileDownloadTask(url: String, destinationPath: String) : BaseDownloadTask(url, destinationPath) {
    /**
     * Null when NetTask.factory is null, so every use is a safe call and tracking is then skipped.
     */
    private val tracker: NetTask? = NetTask.factory?.create("AndroidHttpFileDownloadTask, initial-url=$url")
    private var job: Job? = null
    private var request: Request? = null
    private var scope: CoroutineScope? = null

    /**
     * Clearing scope as well as cancelling it means a later startDownload needs a new scope from
     * doStart or doRetry; with a null scope the launch call does nothing.
     */
    private fun cancelScope() {
        if (scope != null) {
            scope?.cancel()
            job = null
            scope = null
        }
    }

    private fun startDownload(manual: Boolean) {
        // When the lock is on, the task ends with an error before any file or network work starts.
        if (InternetLock.isLocked()) {
            val msg = LocalizedStrings.translate("Update error")
            val error = RsError(INTERNET_LOCKED_ERROR_CODE, msg)
            error.addDetails("InternetLock activated")
            errorFinish(error)
            return
        }

        // The tracker's task name is passed to the provider as the URL postfix; url is only
        // replaced when a provider is set.
        val urlPostfix = tracker?.getTaskName()
        val provider = domainUrlProvider
        if (provider != null) {
            url = provider.buildUrl(urlPostfix)
        }

        val handler = DownloadExceptionHandler(this)
        job = scope?.launch(handler) {
            val dir = File(destinationPath)
            val file: File
            val tmpFile: File
            withContext(Dispatchers.IO) {
                dir.mkdirs()
                // The saved file takes the last path segment of the URL; a URL without one makes
                // checkNotNull throw, and the exception handler turns that into a load error.
                val lastPathSegment = checkNotNull(Uri.parse(url).lastPathSegment)
                file = File(dir, lastPathSegment)
                tmpFile = File(dir, file.name + ".download")
                // A leftover temporary file from an earlier attempt is removed before the new body
                // is written.
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
            }

            val params = HashMap<String, String>()
            params["name"] = file.name
            Analytics.sendEvent("download_file", params)
            log(LOG_TAG, "download_file, path=${file.path}")

            UploadReporter.report(url, constructionStack, name, manual)
            val requestBuilder = Request.Builder()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
            if (manual) {
                requestBuilder.addHeader("manual", "true")
            }
            val downloadRequest = requestBuilder.build()
            request = downloadRequest

            withContext(Dispatchers.IO) {
                log(LOG_TAG, "performing request $url")
                val response = HttpClient.instance().newCall(downloadRequest).execute()
                log(LOG_TAG, "performing response=$response $url")
                // Non-2xx responses are closed and turned into an IOException, which reaches
                // DownloadExceptionHandler rather than the rename step.
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Error response code ${response.code}")
                }

                val body = response.body ?: return@withContext null
                val contentLength = body.contentLength()
                val source = body.source()
                val sink = tmpFile.sink().buffer()
                try {
                    val buffer = sink.buffer
                    var read: Long
                    val bufferSize = 8192
                    var totalRead = 0L
                    // Each pass reads up to 8192 bytes into the sink's own buffer; the source
                    // returns -1 at end of stream.
                    while (source.read(buffer, bufferSize.toLong()).also { read = it } != -1L) {
                        // Writes completed buffer segments to the file so the whole body is not
                        // held in memory.
                        sink.emitCompleteSegments()
                        totalRead += read
                        // Example: 4096 of 16384 bytes read gives 25; the cap keeps the value at 100
                        // if more bytes arrive than declared. An unknown length reports 0.
                        val newProgress = if (contentLength > 0) {
                            ((totalRead * 100) / contentLength).toInt().coerceAtMost(100)
                        } else {
                            0
                        }
                        // Progress is posted on the Main dispatcher once per chunk read.
                        withContext(Dispatchers.Main) {
                            if (CoreConfig.DEBUG) {
                                log(LOG_TAG, "downloadProgress: $newProgress of 100 for $url")
                            }
                            progress(newProgress, 100)
                        }
                    }
                    // Writes the bytes still buffered after the last read, before close in the
                    // finally block.
                    sink.flush()
                } finally {
                    sink.close()
                    source.close()
                    response.close()
                }
            }

            log(LOG_TAG, "onDownloadComplete(), uri=$url")

            // A cancelled task stops here without renaming the temporary file or finishing.
            if (isCancelled) {
                return@launch
            }

            val success = tmpFile.renameTo(file)
            // resultFile is set even when the rename fails.
            resultFile = DirectoryPath(file.absolutePath)

            if (success) {
                completeDownload()
            } else {
                log(LOG_TAG, "downloadFile: ERROR renaming ${tmpFile.absolutePath} to ${file.absolutePath}")
                val msg = LocalizedStrings.translate("Error")
                errorFinish(RsError(ERROR_CODE, msg, "Error saving download file"))
            }
        }
    }

    private fun completeDownload() {
        val file = checkNotNull(resultFile)
        log(LOG_TAG, "Download success, file path=${file.path}, exists=${file.exists()}")
        done()
    }

    /**
     * Reports the result to the tracker and stops any running download coroutine.
     */
    override fun doFinish(e: TaskEvent) {
        tracker?.finish(isSuccess, error)
        cancelScope()
    }

    /**
     * Clears the previous error and replaces the scope, so the retry runs in a new coroutine.
     */
    override fun doRetry(manual: Boolean) {
        error = null
        cancelScope()
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    override fun doStart() {
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    /**
     * The tracker is finished with failure before the base class handles the error.
     */
    override fun errorFinish(error: RsError) {
        tracker?.finish(false, error)
        super.errorFinish(error)
    }

    /**
     * Receives any uncaught exception from the download coroutine; the error code depends on
     * whether NetworkMonitor reports a connection.
     */
    private class DownloadExceptionHandler(private val task: HttpFileDownloadTask) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val uri = task.url
            log(LOG_TAG, "onDownloadError(), error=$exception, uri=$uri")
            var msg = LocalizedStrings.translate("Network error")
            val errCode: String = if (NetworkMonitor.isConnected()) {
                ERROR_LOAD_ERROR
            } else {
                msg = LocalizedStrings.translate("No connection")
                ERROR_NO_CONNECTION
            }
            // The task's existing error is passed into the new RsError along with the localized
            // message.
            val error = RsError(errCode, task.error, msg)
            error.addDetails("url=${task.url}")
            task.errorFinish(error)
        }
    }

    companion object {
        const val ERROR_CODE = "error"
        const val ERROR_LOAD_ERROR = "loadError"
        const val ERROR_NO_CONNECTION = "noConnection"
        const val INTERNET_LOCKED_ERROR_CODE = "internetAccessLocked"
        const val LOG_TAG = "HttpDownload"
    }
}
