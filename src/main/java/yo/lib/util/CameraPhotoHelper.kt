package yo.lib.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import rs.core.file.FileSaver
import yo.lib.AppServices
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CameraPhotoHelper {

    @JvmStatic
    fun createCameraPhotoUri(context: Context): Uri? {
        return if (Build.VERSION.SDK_INT >= 24) {
            // If FileSaver cannot create the temp file, the caller gets null instead of a Uri.
            val file = this.createTempImageFile(context) ?: return null
            FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, file)
        } else {
            val uri = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            val file = File(uri, createCameraFileName() + ".jpg")
            Uri.fromFile(file)
        }
    }

    private fun createTempImageFile(context: Context): File? {
        return FileSaver.createTempFile(context, createCameraFileName(), ".jpg")
    }

    private fun createCameraFileName(): String {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is. Two calls
        // within the same second produce the same name.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val currentTime = Date()
        return "camera_landscape_" + dateFormat.format(currentTime)
    }
}
