/*
 * Adapts a myTarget native promo banner to the app's NativeAd2 interface by reading each field
 * straight from the banner held in a NativeWrapper. The wrapper also carries the SDK ad object,
 * which NativeAdBinder later registers views on.
 */
package yo.host.ad

import rs.core.Platform
import rs.lib.ad.NativeAd2

class MyTargetNativeAd(private val wrapper: NativeWrapper): NativeAd2 {
    val banner: com.my.target.nativeads.banners.NativePromoBanner
        get() = wrapper.banner

    override fun getHeadline2(): String? = null

    override fun getBody(): String? = banner.description

    override fun getStore(): String? = banner.domain

    override fun getPrice(): String? = null

    override fun getStarRating2(): Double? = banner.rating.toDouble()

    override fun getAdvertiser2(): String? = banner.title

    override fun getCallToAction(): String? = banner.ctaText

    override fun getAdChoicesPlacement(): Int = banner.votes

    override fun getIcon(): NativeAd2.NativeAdIcon = MyTargetNativeAdIcon(Platform.context, banner.icon)


    /**
     * NativeAdBinder casts this value back to NativeWrapper to reach the SDK ad.
     */
    override fun getExtras(): NativeWrapper = wrapper

    override fun destroy() {
    }

    class NativeWrapper(val ad: com.my.target.nativeads.NativeAd, val banner: com.my.target.nativeads.banners.NativePromoBanner)
}
