package rs.core.net

import rs.core.log

/**
 * Logs each request as it goes out, with two facts of the caller's choice.
 */
object UploadReporter {
    @JvmStatic
    fun report(url: String, detail1: Any?, detail2: Any?, manual: Boolean) {
        log("Net", "request url=$url, $detail1, $detail2, manual=$manual")
    }
}
