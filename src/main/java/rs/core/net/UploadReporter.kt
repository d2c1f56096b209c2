package rs.core.net

import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.log

/**
 * Logs each request as it goes out, with two facts of the caller's choice, and announces it on
 * onRequest (the first fact is the request's source).
 */
object UploadReporter {
    class UploadEvent(val url: String, val source: String?) : Event("request")

    @JvmStatic
    val onRequest = FunctionSignal<UploadEvent>()

    @JvmStatic
    fun report(url: String, detail1: Any?, detail2: Any?, manual: Boolean) {
        log("Net", "request url=$url, $detail1, $detail2, manual=$manual")
        onRequest.fire(UploadEvent(url, detail1?.toString()))
    }
}
