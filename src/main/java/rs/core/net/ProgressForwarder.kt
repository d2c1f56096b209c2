/*
 * Adapts an UploadTask to an Int callback, so response-body read progress is reported as download
 * progress.
 */
package rs.core.net

internal class ProgressForwarder(private val task: UploadTask) : (Int) -> Unit {

    fun reportProgress(progress: Int) {
        task.reportDownloadProgress(progress)
    }

    override fun invoke(progress: Int) = reportProgress(progress)
}
