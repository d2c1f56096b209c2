package yo.lib.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

object CameraIntentFactory {

    /**
     * A camera intent that writes the picture to uri; the camera app is granted write access to it.
     */
    @JvmStatic
    fun createIntent(context: Context, uri: Uri): Intent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
}
