package rs.core.net

/**
 * A request that sends text and receives text.
 */
abstract class BaseTextTask(url: String, val text: String) : BaseHttpTask(url) {
    var responseText: String? = null

    open fun requestContentType(): String = "text/plain; charset=utf-8"
}
