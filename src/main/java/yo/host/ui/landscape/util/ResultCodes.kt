package yo.host.ui.landscape.util

import android.app.Activity

/**
 * Android's activity result codes as the view models read them: RESULT_OK is 10 and
 * RESULT_CANCELED 11; other codes pass through.
 */
object ResultCodes {
    @JvmStatic
    fun fromAndroid(code: Int): Int = when (code) {
        Activity.RESULT_OK -> 10
        Activity.RESULT_CANCELED -> 11
        else -> code
    }
}
