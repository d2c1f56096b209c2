/*
 * Binds a Yandex NativeAdView to the shared native ad interface. Each getter finds one child view
 * by a YandexLayouts id, and populateAd hands all those views to a Yandex binder. The ad must
 * carry a Yandex NativeAd as its extras, and no media view is ever offered.
 */
package yo.host.ad

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import rs.ads.com.yandex.ads.YandexLayouts
import rs.core.service.CrashReporter
import rs.lib.ad.NativeAd2
import rs.lib.ad.NativeAdView2

/**
 * The Yandex native ad layout. Its views are looked up by YandexLayouts ids in the order that
 * NativeAdBinder gives the myTarget layout's ids (headline, call to action, body, icon, rating,
 * store, advertiser), then the price.
 */
class NativeAdViewHolder(private val view: NativeAdView) : NativeAdView2 {
    /**
     * Set by a successful populateAd and cleared by destroy.
     */
    private var boundAd: NativeAd2? = null

    /**
     * Each getter calls findViewById again on every call, so the views are looked up anew each
     * time the binder is built.
     */
    override fun getHeadlineView(): TextView = view.findViewById(YandexLayouts.layoutFirst)

    override fun getCallToActionView(): Button = view.findViewById(YandexLayouts.layoutSecond)

    override fun getBodyView(): TextView = view.findViewById(YandexLayouts.layoutThird)

    override fun getIconView(): ImageView = view.findViewById(YandexLayouts.layoutFourth)

    override fun getStarRatingView(): RatingBar = view.findViewById(YandexLayouts.layoutFifth)

    override fun getStoreView(): TextView = view.findViewById(YandexLayouts.layoutSixth)

    override fun getAdvertiserView(): TextView = view.findViewById(YandexLayouts.layoutSeventh)

    override fun getPriceView(): TextView = view.findViewById(YandexLayouts.layoutEighth)

    override fun getMediaView(): View? = null

    override fun hasMedia(): Boolean = false

    override fun getView(): View = view

    /**
     * Only casts: an ad whose extras are not a Yandex NativeAd throws ClassCastException here,
     * whereas populateAd reports it and returns.
     */
    override fun bindAd(nativeAd: NativeAd2) {
        nativeAd.extras as NativeAd
    }

    /**
     * An ad from another network is recorded as a non-fatal crash report and left unbound instead
     * of throwing.
     */
    override fun populateAd(nativeAd: NativeAd2) {
        val ad = nativeAd.extras as? NativeAd
        if (ad == null) {
            CrashReporter.recordException(IllegalStateException("Native ad mismatch. Probably Yandex/myTarget switch"))
            return
        }
        boundAd = nativeAd
        // Maps the shared roles onto Yandex slots: the store view becomes domain, the advertiser
        // view becomes sponsored and the star rating view becomes rating.
        val binder = NativeAdViewBinder.Builder(view)
            .setTitleView(headlineView)
            .setCallToActionView(callToActionView)
            .setBodyView(bodyView)
            .setIconView(iconView)
            .setRatingView(starRatingView)
            .setDomainView(storeView)
            .setSponsoredView(advertiserView)
            .setPriceView(priceView)
            .build()
        ad.bindNativeAd(binder)
    }

    override fun destroy() {
        boundAd = null
    }
}
