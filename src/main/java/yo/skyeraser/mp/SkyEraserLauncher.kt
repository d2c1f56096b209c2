package yo.skyeraser.mp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import yo.skyeraser.activity.SkyEraserActivity
import yo.skyeraser.mp.viewmodel.SkyEraserResult

/**
 * Starts the sky eraser and reads what it gives back. Params naming a screen (EXTRA_SCREEN) open
 * the landscape at uri on that screen; otherwise uri is a new photo.
 */
object SkyEraserLauncher {
    @JvmStatic
    fun createIntent(context: Context, uri: Uri, params: Bundle?): Intent {
        val action = if (params?.containsKey(SkyEraserActivity.EXTRA_SCREEN) == true) {
            SkyEraserActivity.ACTION_OPEN_LANDSCAPE
        } else {
            SkyEraserActivity.ACTION_OPEN_NEW_PHOTO
        }
        val intent = Intent(context, SkyEraserActivity::class.java).setAction(action).setData(uri)
        params?.let { intent.putExtras(it) }
        return intent
    }

    @JvmStatic
    fun parseResult(intent: Intent?): SkyEraserResult = SkyEraserResult(
        intent?.data?.toString(),
        intent != null && (intent.getBooleanExtra(SkyEraserActivity.EXTRA_LANDSCAPE_UPDATED, false) ||
            intent.getBooleanExtra(SkyEraserActivity.EXTRA_NEW_LANDSCAPE, false))
    )
}
