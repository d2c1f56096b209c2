/*
 * Adapts a Yandex BannerAdSize to AdSize2, keeping it as the native value and setting width and
 * height through AndroidUtil.toDp.
 */
package yo.host.ad

import com.yandex.mobile.ads.banner.BannerAdSize
import rs.core.android.AndroidUtil
import rs.lib.mp.ad.AdSize2

class YandexBannerAdSize(private val bannerSize: BannerAdSize): AdSize2(bannerSize){
    init {
        width = AndroidUtil.toDp(bannerSize.width)
        height = AndroidUtil.toDp(bannerSize.height)
    }
}
