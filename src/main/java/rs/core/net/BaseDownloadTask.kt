package rs.core.net

import rs.core.file.DirectoryPath
import rs.core.task.Task2

/**
 * Downloads url into the directory at destinationPath; resultFile is the file on success.
 * domainUrlProvider, when set, builds the url to load.
 */
abstract class BaseDownloadTask(var url: String, val destinationPath: String) : Task2() {
    var manual = false
    var domainUrlProvider: UrlBuilder? = null
    var resultFile: DirectoryPath? = null
}
