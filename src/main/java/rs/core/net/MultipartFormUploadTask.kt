package rs.core.net

/**
 * Posts a multipart form: each formData value is a String or a FilePart. The response's headers,
 * bytes and content type are kept.
 */
abstract class MultipartFormUploadTask(url: String) : BaseHttpTask(url) {
    private val formData = LinkedHashMap<String, Any>()
    private val requestParams = LinkedHashMap<String, String>()

    fun formData(): MutableMap<String, Any> = formData

    fun requestParams(): Map<String, String> = requestParams

    fun requestHeaders(): Map<String, String> = headers

    fun setResponseContentType(value: String?) {
        contentType = value
    }

    /** A file sent as a form part. */
    class FilePart(private val fileName: String, private val contentType: String, private val bytes: ByteArray) {
        fun fileName(): String = fileName
        fun contentType(): String = contentType
        fun bytes(): ByteArray = bytes
    }
}
