package rs.lib.mp.file

import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadClientTask
import rs.core.file.FilePaths
import rs.core.net.UrlBuilder
import rs.core.task.CompositeTask
import rs.core.task.Task2

/**
 * Downloads the pack [name]_[version].zip from [url] into the app's [relativePath] folder and
 * unpacks it into [dir] there; a pack already unpacked is not loaded again. A download retried on
 * another domain takes its url from [buildBaseUrl].
 */
open class PackDownloadTask(packName: String, version: Int, private val url: String, relativePath: String) : CompositeTask() {
    private val folder = FilePaths.getRootDirectory() + "/" + relativePath
    private val zipName = "${packName}_$version.zip"
    val dir = DirectoryPath(folder, "${packName}_$version")

    init {
        name = "PackDownloadTask, $zipName"
    }

    open fun buildBaseUrl(path: String?): String = url

    override fun doInit() {
        if (dir.isDirectory()) return
        val download = FileDownloadClientTask("$url/$zipName", DirectoryPath(folder))
        download.domainUrlProvider = object : UrlBuilder() {
            override fun buildUrl(url: String?): String = buildBaseUrl(url) + "/" + zipName
        }
        download.onFinishCallbackFun = {
            val zip = download.resultFile
            if (download.isSuccess() && zip != null) add(UnpackTask(zip))
        }
        add(download)
    }

    private inner class UnpackTask(private val zip: DirectoryPath) : Task2() {
        /** Unpacked beside [dir] first, so a broken pack never counts as loaded. */
        override fun doStart() {
            val part = DirectoryPath(folder, dir.getName() + ".part")
            part.getFile().deleteRecursively()
            part.mkdirs()
            val error = ZipUtils.extractAll(zip, part) { it }
            zip.delete()
            if (error == null && part.rename(dir)) {
                done()
                return
            }
            part.getFile().deleteRecursively()
            errorFinish(error ?: RsError("error", "The pack can't be moved to $dir"))
        }
    }
}
