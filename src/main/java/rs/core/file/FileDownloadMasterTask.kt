/*
 * Performs the single download of a url into a directory, or reuses a file that already exists
 * there or in an extra directory. A client task calls attachClientTask to set url and dir before
 * the master starts. doInit then registers the task in MasterTaskRegistry and either finishes at
 * once when a file exists or adds a network download task as a child. doFinish unregisters it and
 * takes the result file from the child when that child succeeded.
 */
package rs.core.file

import java.util.HashMap
import rs.core.App
import rs.core.CoreConfig
import rs.core.formatStackTrace
import rs.core.severe
import rs.core.net.BaseDownloadTask
import rs.core.net.NetTaskFactory
import rs.core.net.UrlBuilder
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

open class FileDownloadMasterTask() : CompositeTask() {

    companion object {
        // Debug-only tracking of downloads in progress, by url
        private val pendingByUrl = HashMap<String, FileDownloadMasterTask>()
    }

    fun interface Factory {
        fun create(): FileDownloadMasterTask
    }

    /**
     * Stack trace captured at construction, printed in the debug report when two masters download
     * the same url.
     */
    private val createTrace: Exception
    private var downloadTask: BaseDownloadTask? = null

    lateinit var url: String
    lateinit var dir: DirectoryPath
    var manual: Boolean = false
    var wasDownloaded: Boolean = false
        private set
    var resultFile: DirectoryPath? = null
        private set
    var domainUrlProvider: UrlBuilder? = null
    var extraLoadDir: DirectoryPath? = null

    init {
        App.threadController().assertThread()
        createTrace = Exception()
        // Copied onto the download task in doInit.
        userCanRetryAfterError = true
    }

    /**
     * Must run before doInit, because url and dir are lateinit and read there.
     */
    fun attachClientTask(clientTask: FileDownloadClientTask) {
        url = clientTask.url
        dir = clientTask.dir
        name = "FileDownloadMasterTask, url=$url"
    }

    /**
     * Looks first in dir, then in extraLoadDir, for the name derived from the url, and records the
     * first hit as resultFile.
     */
    protected open fun useExistingFile(): Boolean {
        val fileName = checkNotNull(UrlNameUtils.fileNameFromUrl(url))
        val localFile = DirectoryPath(dir.fullPath(), fileName)
        if (localFile.exists()) {
            resultFile = localFile
            return true
        }
        extraLoadDir?.let { extra ->
            val extraFile = DirectoryPath(extra.fullPath(), fileName)
            if (extraFile.exists()) {
                resultFile = extraFile
                return true
            }
        }
        return false
    }

    /**
     * Hook for subclasses, called from doFinish only after a successful download.
     */
    open fun onDownloaded() {
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        MasterTaskRegistry.removeMasterTask(this)
        // wasDownloaded becomes true whenever a download child was created, even if it failed; an
        // existing-file finish leaves it false and keeps the resultFile from useExistingFile.
        downloadTask?.let {
            wasDownloaded = true
            if (it.isSuccess()) {
                resultFile = checkNotNull(it.resultFile)
                onDownloaded()
            }
        }
        if (CoreConfig.IS_DEBUG) {
            pendingByUrl.remove(url)
        }
    }

    override fun doInit() {
        // Registered even when an existing file then ends the task at once.
        MasterTaskRegistry.registerMasterTask(this)
        if (useExistingFile()) {
            done()
            return
        }

        if (CoreConfig.IS_DEBUG) {
            val pendingTask = pendingByUrl[url]
            if (pendingTask != null) {
                severe(
                    """
                        BETA. FileDownloadMasterTask.doStart(), file is already being downloaded
                        url=$url, createTrace...
                        ${formatStackTrace(createTrace)}, pendingTask.createTrace...
                        ${formatStackTrace(pendingTask.createTrace)}
                        """.trimIndent()
                )
            }
            pendingByUrl[url] = this
        }

        // The child takes over the manual, retry and url-provider settings and is kept in
        // downloadTask so doFinish can read its outcome.
        val task = NetTaskFactory.createDownloadTask(url, dir.fullPath())
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.domainUrlProvider = domainUrlProvider
        add(task)
        downloadTask = task
    }

    override fun toString(): String {
        // Image urls are shortened to their last segment, e.g. a/icons/b.png gives resource=b.png;
        // other urls are shown whole.
        val isImageFile = url.endsWith(".png") || url.endsWith(".jpg")
        val resource = if (isImageFile) url.substring(url.lastIndexOf("/") + 1) else url
        return super.toString() + ", resource=" + resource
    }
}
