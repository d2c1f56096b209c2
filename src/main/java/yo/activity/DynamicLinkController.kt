package yo.activity

import android.content.Intent
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import rs.core.severe

/**
 * Resolves a dynamic link the app was opened with into the deep link behind it, and hands that
 * link to the main screen as a VIEW intent.
 */
class DynamicLinkController(private val fragment: MainFragment) {
    fun handle(intent: Intent) {
        val task = try {
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
        } catch (e: IllegalStateException) {
            severe(e)
            return
        }
        task.addOnSuccessListener { data ->
            val link = data?.link ?: return@addOnSuccessListener
            if (fragment.isAdded) {
                fragment.handleIntent(Intent(Intent.ACTION_VIEW, link))
            }
        }
    }
}
