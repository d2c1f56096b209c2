/*
 * Builds an HTTP task with a single step: doInit copies the host's headers, manual flag,
 * completion handler and data processor into an HttpFileDownloadStep and adds it.
 */
package rs.core.net

import okhttp3.Response

class HttpFileDownloadTaskFactory(url: String) : BaseHttpTask(url) {
    override fun doInit() {
        val step = HttpFileDownloadStep(this, url)
        step.headers = headers
        step.manual = manual
        step.completionHandler = completionHandler
        step.dataProcessor = dataProcessor
        add(step)
    }

    class HttpFileDownloadStep(private val host: BaseHttpTask, url: String) : HttpGetTask(url) {
        /**
         * Copies response headers and code to the host, reads the whole body into memory, and
         * passes the bytes to the data processor.
         */
        override fun handleResponse(response: Response) {
            host.responseHeaders = responseHeaders
            host.responseCode = responseCode
            host.responseBytes = response.body?.byteStream()?.readBytes()
            host.responseBytes?.let { dataProcessor?.process(it) }
        }
    }
}
