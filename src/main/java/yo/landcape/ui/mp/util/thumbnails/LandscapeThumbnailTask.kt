package yo.landcape.ui.mp.util.thumbnails

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import rs.core.App
import rs.core.Platform
import rs.core.task.CoroutineTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent

class LandscapeThumbnailTask(private val uri: Uri, private val width: Int, private val height: Int, private val landscapeInfo: LandscapeInfo, private val thumbnailPath: String) : CoroutineTask(App.taskParent()) {

    private fun createThumbnailFile(uri: Uri): File? {
        val thumbHelper = LandscapeThumbnailHelper()
        return thumbHelper.createPhotoThumbnail(uri,
                landscapeInfo, width, height, thumbnailPath)
    }

    var resultUrl: String? = null
        private set

    override fun doRun() {
        // Handle content uri case
        if (uri.scheme?.startsWith("content") == true) {
            // A content URI that is not a directory tree falls through to the archive path below;
            // a null tree or a missing photo.jpg ends the task with no result.
            val root = DocumentFile.fromTreeUri(Platform.getContext(), uri) ?: return
            if (root.isDirectory) {
                val file = UrlContent.findFileInContentUrl(uri, "photo.jpg") ?: return
                val photoUri = file.uri

                createThumbnailFile(photoUri)?.let {
                    resultUrl = "file://" + it.absolutePath
                }
                return
            }
        }

        // Handle file system case
        if (!uri.scheme.isNullOrEmpty() && uri.scheme!!.startsWith("file")) {
            val path = uri.toString().replace("file://", "")
            val dir = File(path)
            if (dir.isDirectory) {
                val file = File(dir, "photo.jpg")
                val photoUri = Uri.parse("file://" + file.absolutePath)

                createThumbnailFile(photoUri)?.let {
                    resultUrl = "file://" + it.absolutePath
                }
                return
            }
        }

        // Any uri not handled above is passed unchanged to the archive reader.
        val thumbFile = LandscapeThumbnailHelper().createLandscapeThumbnail(uri,
                landscapeInfo, width, height, thumbnailPath)
        resultUrl = if (thumbFile != null) "file://" + thumbFile.absolutePath else null

    }

}
