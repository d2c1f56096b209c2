package yo.lib.ad

import android.content.Context
import rs.lib.mp.ad.AdController
import rs.lib.ad.AndroidAdConsentController

/**
 * Gives the factory of the ad consent controller that the app asks before it shows ads.
 */
object ConsentFactoryProvider {
    fun interface ConsentFactory {
        fun createConsentController(context: Context): AdController
    }

    @JvmStatic
    fun get(): ConsentFactory = ConsentFactory { AndroidAdConsentController(it) }
}
