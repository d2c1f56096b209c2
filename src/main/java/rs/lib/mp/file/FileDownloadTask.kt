package rs.lib.mp.file

import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadClientTask
import rs.core.file.FilePaths
import rs.core.net.UrlBuilder

/**
 * Downloads [fileName] from the folder url that [resolveUrl] gives into the app's [relativePath]
 * folder. A download retried on another domain asks [resolveUrl] again with that domain's path.
 * [remoteFileType] tells subclasses and listeners what kind of file the server holds.
 */
open class FileDownloadTask(val fileName: String, val remoteFileType: Int, relativePath: String) :
    FileDownloadClientTask(DirectoryPath(FilePaths.getRootDirectory() + "/" + relativePath)) {

    init {
        name = "FileDownloadTask, $relativePath/$fileName"
    }

    /** The url of the server folder that holds [fileName], under [basePath] of the server. */
    open fun resolveUrl(basePath: String): String = basePath

    override fun doStart() {
        url = resolveUrl("") + "/" + fileName
        domainUrlProvider = object : UrlBuilder() {
            override fun buildUrl(url: String?): String = resolveUrl(url ?: "") + "/" + fileName
        }
        super.doStart()
    }
}
