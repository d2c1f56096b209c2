/*
 * Adapts a loaded Yandex native ad to NativeAd2 by reading each text field from its assets on
 * every call. The icon is wrapped as a drawable only when asked for, and the raw ad is exposed as
 * extras for NativeAdViewHolder to bind.
 */
package yo.host.ad

import android.graphics.drawable.BitmapDrawable
import rs.core.Platform
import rs.lib.ad.NativeAd2

/**
 * A loaded Yandex native ad read through its assets, as MyTargetNativeAd reads its banner.
 */
class YandexNativeAd(private val ad: com.yandex.mobile.ads.nativeads.NativeAd) : NativeAd2 {
    private val assets: com.yandex.mobile.ads.nativeads.NativeAdAssets
        get() = ad.adAssets

    override fun getHeadline2(): String? = assets.title

    override fun getBody(): String? = assets.body

    override fun getStore(): String? = assets.domain

    override fun getPrice(): String? = assets.price

    /**
     * Converts the Float rating to Double and keeps null when no rating is given.
     */
    override fun getStarRating2(): Double? = assets.rating?.toDouble()

    override fun getAdvertiser2(): String? = assets.sponsored

    override fun getCallToAction(): String? = assets.callToAction

    override fun getAdChoicesPlacement(): Int = 0

    override fun getIcon(): NativeAd2.NativeAdIcon? {
        // Returns null when there is no icon or no bitmap; the drawable is built only when the
        // returned icon's lambda runs.
        val bitmap = assets.icon?.bitmap ?: return null
        return NativeAd2.NativeAdIcon { BitmapDrawable(Platform.context.resources, bitmap) }
    }

    /**
     * NativeAdViewHolder casts this back to bind the ad to its views.
     */
    override fun getExtras(): com.yandex.mobile.ads.nativeads.NativeAd = ad

    override fun destroy() {
    }
}
