package yo.lib.ad

import rs.lib.ad.IAndroidAdvertising
import yo.lib.mp.model.ad.YoAdvertisingAccess

object AdvertisingAccess {
    @JvmStatic
    fun getAdvertising(): IAndroidAdvertising {
        // Throws if the shared advertising object is not the Android interface.
        return YoAdvertisingAccess.getAdvertising() as IAndroidAdvertising
    }
}
