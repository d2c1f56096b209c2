/*
 * Relays file-part upload callbacks to an UploadTask. onProgress turns byte counts into percent
 * upload progress, while onComplete and onError share a LongRef start time to set the task's
 * uploadTime.
 */
package rs.core.net

import kotlin.jvm.internal.Ref
import rs.core.App
import rs.core.p

class UploadProgressListener(private val data: MultipartFormUploadTask.FilePart, private val startTime: Ref.LongRef, private val task: UploadTask) :
    NetCallback {
    override fun onProgress(current: Long, total: Long) {
        // Example: 512 of 2048 bytes gives 25.
        val percent = ((current.toFloat() / total) * 100).toInt()
        p("onProgress(), uploading photo: $percent%")
        task.reportUploadProgress(percent)
    }

    override fun onComplete() {
        p("photo upload started: ${data.bytes().size} bytes ")
        // This stamp is the start that onError later subtracts from.
        startTime.element = App.currentTimeMillis()
    }

    override fun onError() {
        p("photo upload finished")
        task.setUploadTime(App.currentTimeMillis() - startTime.element)
    }
}
