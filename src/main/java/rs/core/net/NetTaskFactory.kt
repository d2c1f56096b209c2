package rs.core.net

/**
 * Makes the tasks that talk HTTP.
 */
object NetTaskFactory {
    @JvmStatic
    val instance: NetTaskFactory get() = this

    /** Downloads url into the directory at dirPath. */
    @JvmStatic
    fun createDownloadTask(url: String, dirPath: String): BaseDownloadTask = HttpFileDownloadTask(url, dirPath)

    /** Downloads url into memory, passing the body to the task's dataProcessor. */
    @JvmStatic
    fun createDownloadTask(url: String): BaseHttpTask = HttpFileDownloadTaskFactory(url)

    /** Posts text to url; the response text is kept. */
    @JvmStatic
    fun createRequestTask(url: String, text: String): BaseTextTask = HttpPostTextTask(url, text)

    @JvmStatic
    fun createUploadTask(url: String): MultipartFormUploadTask = UploadTask(url)

    /** Gets url; the response text is kept. */
    @JvmStatic
    fun createNetTask(url: String): BaseDataTask = HttpGetDataTask(url)
}
