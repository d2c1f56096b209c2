package yo.host.ad

import rs.core.Platform
import rs.lib.ad.NativeAd2

class MyTargetNativeAd(private val wrapper: NativeWrapper): NativeAd2 {
    val banner: com.my.target.nativeads.banners.b
        get() = extras.banner

    /**
     * headline and price are always null. The other fields read the banner on every access and are
     * not cached.
     */
    override val headline: String? = null

    override val body: String?
        get() = banner.d()

    override val store: String?
        get() = banner.b()

    override val price: String? = null

    override val starRating: Double?
        get() = banner.i().toDouble()

    override val advertiser: String?
        get() = banner.j()

    override val callToAction: String?
        get() = banner.c()

    override val adChoicesPlacement: Int
        get() = banner.k()

    /**
     * Builds a new icon wrapper on each access, using Platform.context.
     */
    override val icon: NativeAd2.NativeAdIcon
            get() = MyTargetNativeAdIcon(Platform.context, banner.g())


    override val extras: NativeWrapper
        get() = wrapper

    override fun destroy() {
    }

    class NativeWrapper(val ad: com.my.target.nativeads.c, val banner: com.my.target.nativeads.banners.b)
}
