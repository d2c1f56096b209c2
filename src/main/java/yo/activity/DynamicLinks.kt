package yo.activity

import android.content.Intent

/**
 * The app's dynamic links are the ones on its link domain (see ShareController).
 */
object DynamicLinks {
    private const val HOST = "links.example"

    fun isDynamicLink(intent: Intent): Boolean = intent.data?.host == HOST
}
