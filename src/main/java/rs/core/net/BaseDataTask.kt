package rs.core.net

/**
 * A request whose response body is text.
 */
abstract class BaseDataTask(url: String) : BaseHttpTask(url) {
    var responseText: String? = null
}
