package rs.core.net

import rs.core.task.CompositeTask

/**
 * An HTTP request run as a task: url, request headers and the response's code, headers, type
 * and body. manual marks a request the user asked for.
 */
abstract class BaseHttpTask(var url: String) : CompositeTask() {
    @set:JvmName("setHeadersValue")
    var headers: MutableMap<String, String> = LinkedHashMap()
    var manual = false
    var priority = 0
    var requestTag: String? = null
    var responseCode = 0
    var responseHeaders: Map<String, String>? = null
    var responseBytes: ByteArray? = null
    var contentType: String? = null
    var dataProcessor: DataProcessor? = null
    var completionHandler: (() -> Unit)? = null

    fun setHeaders(value: Map<String, String>) {
        headers = LinkedHashMap(value)
    }

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }

    override fun toString(): String = super.toString() + ", url=" + url
}
