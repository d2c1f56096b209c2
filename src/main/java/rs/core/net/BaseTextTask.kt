package rs.core.net

/**
 * A request that sends text and receives text.
 */
abstract class BaseTextTask(url: String, val text: String) : BaseHttpTask(url) {
    var responseText: String? = null

    /** The type of the text sent. */
    var requestType = "text/plain; charset=utf-8"

    open fun requestContentType(): String = requestType
}
