/*
 * Gathers request options into one Yandex AdRequest.Builder. Location is the only option, and it
 * is converted to an Android location.
 */
package yo.host.ad

import com.yandex.mobile.ads.common.AdRequest
import rs.core.android.AndroidUtil
import rs.core.location.LocationFix
import rs.lib.mp.ad.AdConfigBuilder
import rs.lib.mp.ad.AdRequest2

class YandexAdRequestBuilder: AdConfigBuilder {

    private val builder = AdRequest.Builder()

    override fun setLocation(location: LocationFix) {
        builder.setLocation(AndroidUtil.toAndroidLocation(location))
    }

    /**
     * reset clears nothing, so a location set earlier stays in every later build.
     */
    override fun reset() {
    }

    override fun build(): AdRequest2 {
        return YandexAdRequest(builder.build())
    }
}
