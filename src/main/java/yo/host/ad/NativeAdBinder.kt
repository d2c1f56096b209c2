/*
 * Binds a myTarget native ad to an inflated layout whose child views the getters find by
 * MyTargetLayouts ids. populateAd registers the whole view with the SDK ad, and destroy
 * unregisters it. Ads whose extras are not a myTarget NativeWrapper are rejected.
 */
package yo.host.ad

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import rs.ads.com.mytarget.ads.MyTargetLayouts
import rs.core.service.CrashReporter
import rs.lib.ad.NativeAd2
import rs.lib.ad.NativeAdView2

class NativeAdBinder(private val view: View) : NativeAdView2 {
    private var boundAd: NativeAd2? = null

    override fun getHeadlineView() = view.findViewById<TextView>(MyTargetLayouts.layoutFirst)

    override fun getPriceView(): TextView? = null

    override fun getStarRatingView(): RatingBar = view.findViewById<RatingBar>(MyTargetLayouts.layoutFifth)

    override fun getAdvertiserView(): TextView = view.findViewById<TextView>(MyTargetLayouts.layoutSeventh)

    override fun getStoreView(): TextView = view.findViewById<TextView>(MyTargetLayouts.layoutSixth)

    override fun getBodyView(): TextView = view.findViewById<TextView>(MyTargetLayouts.layoutThird)

    override fun getCallToActionView(): Button = view.findViewById<Button>(MyTargetLayouts.layoutSecond)

    override fun getIconView(): ImageView = view.findViewById<ImageView>(MyTargetLayouts.layoutFourth)

    override fun getMediaView(): View? = null

    override fun getView(): View {
        return view
    }

    override fun hasMedia(): Boolean {
        return false
    }

    override fun bindAd(nativeAd: NativeAd2) {
        // The cast throws ClassCastException when extras is not a NativeWrapper, and nothing else
        // happens here.
        nativeAd.extras as MyTargetNativeAd.NativeWrapper
    }

    override fun populateAd(nativeAd: NativeAd2) {
        // A mismatched ad is reported to CrashReporter and skipped, which leaves any ad bound
        // earlier in place.
        if (nativeAd.extras !is MyTargetNativeAd.NativeWrapper) {
            CrashReporter.recordException(IllegalStateException("Native ad mismatch. Probably myTarget/AdMob switch"))
            return
        }
        // Kept so that destroy can reach the same SDK ad and unregister the view.
        boundAd = nativeAd
        val wrapper = nativeAd.extras as MyTargetNativeAd.NativeWrapper
        wrapper.ad.registerView(view)
    }

    /**
     * When no ad is bound, the ?. chain skips unregistering, so a second destroy call does
     * nothing.
     */
    override fun destroy() {
        (boundAd?.extras as MyTargetNativeAd.NativeWrapper?)?.ad?.unregisterView()
        boundAd = null
    }
}
