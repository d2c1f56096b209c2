package yo.lib.mp.gl.landscape.core

import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadClientTask
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.lib.mp.file.ZipUtils

/**
 * Downloads the zip of a landscape's sprite tree from [zipUrl] into [dir] and unpacks it there;
 * the files it must hold are given by setFileNames, and a download whose files are already in
 * [dir] is not made again. [fileName] is the name (without extension) the files are read under.
 */
class LandscapeZipDownloadTask(private val zipUrl: String, private val dir: DirectoryPath, private val fileName: String) : CompositeTask() {
    private var fileNames: List<String> = emptyList()
    private var manual = false

    fun setFileNames(value: List<String>) {
        fileNames = value
    }

    /**
     * Whether the user asked for the download (a retry), as the file download is told.
     */
    fun setManual(value: Boolean) {
        manual = value
    }

    fun getDirPath(): DirectoryPath = dir

    fun getFileName(): String = fileName

    override fun doInit() {
        name = "LandscapeZipDownloadTask, $zipUrl"
        if (fileNames.isNotEmpty() && findMissingFile() == null) return
        dir.mkdirs()
        val download = FileDownloadClientTask(zipUrl, dir)
        download.manual = manual
        download.onFinishCallbackFun = {
            val zip = download.resultFile
            if (download.isSuccess() && zip != null) add(UnpackTask(zip))
        }
        add(download)
    }

    private fun findMissingFile(): String? = fileNames.firstOrNull { !DirectoryPath(dir.fullPath(), it).exists() }

    private inner class UnpackTask(private val zip: DirectoryPath) : Task2() {
        override fun doStart() {
            val error = ZipUtils.extractAll(zip, dir) { it }
            zip.delete()
            val missing = findMissingFile()
            if (error == null && missing == null) {
                done()
                return
            }
            errorFinish(error ?: RsError("error", "$missing is not in $zipUrl"))
        }
    }
}
