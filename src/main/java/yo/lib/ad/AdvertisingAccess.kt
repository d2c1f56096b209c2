/*
 * Returns the shared advertising source, cast to the AdFactory type callers use.
 */
package yo.lib.ad

import rs.lib.ad.AdFactory
import yo.lib.mp.model.ad.YoAdvertisingAccess

object AdvertisingAccess {
    @JvmStatic
    fun getAdvertising(): AdFactory {
        return YoAdvertisingAccess.getAdvertising() as AdFactory
    }
}
