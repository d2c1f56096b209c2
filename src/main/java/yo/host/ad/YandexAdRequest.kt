/*
 * Carries a built Yandex AdRequest as the payload that YandexBannerAd.loadAd casts back.
 */
package yo.host.ad

import com.yandex.mobile.ads.common.AdRequest
import rs.lib.mp.ad.AdRequest2

class YandexAdRequest(private val request: AdRequest): AdRequest2 {
    override fun getPayload(): AdRequest = request
}
