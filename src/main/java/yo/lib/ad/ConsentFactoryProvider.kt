package yo.lib.ad

import android.content.Context
import yo.host.HostApp
import rs.lib.mp.ad.AdController
import rs.lib.ad.AndroidAdConsentController

/**
 * Gives the factory of the ad consent controller that the app asks before it shows ads. The
 * controller starts its load when made (nothing else starts it; the guide of test builds waits for
 * its task), in the activity the host has resumed.
 */
object ConsentFactoryProvider {
    fun interface ConsentFactory {
        fun createConsentController(context: Context): AdController
    }

    @JvmStatic
    fun get(): ConsentFactory = ConsentFactory { context ->
        AndroidAdConsentController(context) { HostApp.activityLifecycleCallbacks?.resumedActivity }.also { it.load() }
    }
}
