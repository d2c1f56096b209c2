package yo.lib.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import rs.core.android.AndroidUtil

object TakePictureIntents {

    /**
     * A camera intent that writes the picture to uri, or null when no camera app can take it.
     */
    @JvmStatic
    fun create(activity: Activity, uri: Uri): Intent? {
        val intent = CameraIntentFactory.createIntent(activity, uri)
        return if (AndroidUtil.canResolveIntent(activity, intent)) intent else null
    }
}
