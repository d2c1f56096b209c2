package yo.host.ad

import rs.core.Platform
import rs.lib.ad.NativeAd2

class MyTargetNativeAd(private val wrapper: NativeWrapper): NativeAd2 {
    val banner: com.my.target.nativeads.banners.NativePromoBanner
        get() = extras.banner

    /**
     * headline and price are always null. The other fields read the banner on every access and are
     * not cached.
     */
    override val headline: String? = null

    override val body: String?
        get() = banner.description

    override val store: String?
        get() = banner.domain

    override val price: String? = null

    override val starRating: Double?
        get() = banner.rating.toDouble()

    override val advertiser: String?
        get() = banner.title

    override val callToAction: String?
        get() = banner.ctaText

    override val adChoicesPlacement: Int
        get() = banner.votes

    /**
     * Builds a new icon wrapper on each access, using Platform.context.
     */
    override val icon: NativeAd2.NativeAdIcon
            get() = MyTargetNativeAdIcon(Platform.context, banner.icon)


    override val extras: NativeWrapper
        get() = wrapper

    override fun destroy() {
    }

    class NativeWrapper(val ad: com.my.target.nativeads.NativeAd, val banner: com.my.target.nativeads.banners.NativePromoBanner)
}
