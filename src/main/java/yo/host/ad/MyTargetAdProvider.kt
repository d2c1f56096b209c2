/*
 * Supplies the myTarget network's pieces to the shared ad layer through AdFactory: native ad
 * layouts inflated into a NativeAdContainer and wrapped in NativeAdBinder, banner sizes wrapped in
 * MyTargetBannerSize, a MyTargetAdView banner, and rewarded and native loaders. Loader slot ids
 * come from YoModel.ad.resolveUnitId with the network key "myTarget", the same string getId
 * returns, and are parsed to Int. Several members are empty, return null or throw
 * NotImplementedError.
 */
package yo.host.ad

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import com.my.target.ads.MyTargetView
import com.my.target.nativeads.views.NativeAdContainer
import rs.ads.com.mytarget.ads.MyTargetStrings
import rs.core.AppContext
import rs.core.MpContext
import rs.core.location.LocationFix
import rs.core.system.DeviceInfo
import rs.lib.ad.AdController
import rs.lib.ad.AdFactory
import rs.lib.ad.NativeAdView2
import rs.lib.ad.NetworkAdBase
import rs.lib.mp.ad.AdConfigBuilder
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.AdRequestBuilder
import rs.lib.mp.ad.AdSize2
import rs.lib.mp.ad.NativeAdLoader2
import rs.lib.mp.ad.RewardedAdLoader2
import yo.lib.mp.model.YoModel

class MyTargetAdProvider : AdFactory {
    class NoOpAdBuilder : AdConfigBuilder {
        override fun build(): AdRequest2 {
            return object : AdRequest2 {
                override fun getPayload(): Any = self
            }
        }

        /**
         * Captured so that the anonymous AdRequest2 in build can return the builder as its
         * payload; inside that object, this would be the request itself.
         */
        val self = this

        override fun reset() {}

        override fun setLocation(location: LocationFix) {
        }
    }

    override fun createAdView(inflater: LayoutInflater): NativeAdView2 {
        val resId = MyTargetStrings.stringThird
        // Inflated with a null parent, so the view is not attached anywhere; the cast throws if
        // the layout root is not a NativeAdContainer.
        val view = inflater.inflate(resId, null) as NativeAdContainer
        return NativeAdBinder(view)
    }

    override fun createNativeAdView(inflater: LayoutInflater): NativeAdView2 {
        val context = AppContext.getContext()
        val orientation = context.resources.configuration.orientation
        var resId = MyTargetStrings.stringFirst
        // The landscape layout stringSecond is used only in release mode; in any other mode, or in
        // portrait, stringFirst stays.
        if (DeviceInfo.isReleaseMode() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resId = MyTargetStrings.stringSecond
        }
        val view = inflater.inflate(resId, null) as NativeAdContainer
        return NativeAdBinder(view)
    }

    override fun getInterstitialAd(): AdSize2 {
        // A fixed 320x50 banner, the same value getRewardedAd returns.
        val size = MyTargetView.AdSize.ADSIZE_320x50
        return MyTargetBannerSize(size)
    }

    override fun getRewardedAdLoader(admobId: String): RewardedAdLoader2 {
        val unitId = YoModel.ad.resolveUnitId("myTarget", admobId)
        // parseInt throws NumberFormatException if the resolved unit id is not a decimal integer.
        return MyTargetRewardedAd(Integer.parseInt(unitId))
    }

    override fun enable() {
    }

    override fun createInterstitialAd(context: Context): NetworkAdBase {
        return MyTargetAdView(context)
    }

    override fun createNativeAdLoader(context: Context): AdController? {
        // No loader from this overload; the AppContext overload below builds one.
        return null
    }

    override fun createNativeAdLoader(context: AppContext, admobUnitId: String): AdRequestBuilder {
        // 5 * 1024 * 1024 = 5,242,880 bytes, applied again on every call before the loader is
        // built.
        com.my.target.common.models.ImageData.setCacheLimit(5 * 1024 * 1024)
        val unitId = YoModel.ad.resolveUnitId("myTarget", admobUnitId)
        return MyTargetNativeAdLoader(context.getContext(), Integer.parseInt(unitId))
    }

    override fun getNativeAdLoader(id: String): NativeAdLoader2 {
        throw kotlin.NotImplementedError("An operation is not implemented: " + "no")
    }

    override fun getRewardedAd(): AdSize2 {
        val size = MyTargetView.AdSize.ADSIZE_320x50
        return MyTargetBannerSize(size)
    }

    override fun getConfigBuilder(): AdConfigBuilder {
        // A new builder on each call; its requests carry only the builder as payload, so reset and
        // setLocation change nothing.
        return NoOpAdBuilder()
    }

    // AdProvider declares this beside getAdaptiveSize, which BannerController calls; both give
    // the same size.
    override fun createInterstitialAd(context: AppContext, type: Int): AdSize2 =
        getAdaptiveSize(MpContext(context.getContext()), type)

    override fun getAdaptiveSize(mpContext: MpContext, orientation: Int): AdSize2 {
        // The orientation argument is not used; the size follows the current orientation of
        // mpContext.androidContext.
        val size = MyTargetView.AdSize.getAdSizeForCurrentOrientation(mpContext.androidContext)
        return MyTargetBannerSize(size)
    }

    override fun getId(): String {
        return "myTarget"
    }

    override fun createRewardedAd(context: Context): AdController {
        throw kotlin.NotImplementedError("An operation is not implemented: " + "no")
    }
}
