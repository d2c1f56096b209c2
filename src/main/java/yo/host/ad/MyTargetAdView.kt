package yo.host.ad

import android.content.Context
import android.view.View
import com.my.target.ads.MyTargetView
import rs.lib.ad.NetworkAdBase
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.AdSize2

/**
 * Banner wrapper. The MyTargetView is created once at construction, and every createView call
 * returns that same view.
 */
class MyTargetAdView(private val context: Context) : NetworkAdBase("myTarget") {
    private var visible: Boolean = true
    private val adView = MyTargetView(context)
    private var adSize: AdSize2? = null

    /**
     * Forwards each callback to delegate. Failures are always reported with code 1 and the error's
     * message.
     */
    class MyTargetListener(private val delegate: AdListener2): MyTargetView.MyTargetViewListener {
        override fun onNoAd(error: com.my.target.common.models.IAdLoadingError, view: MyTargetView) {
            val message = error.message
            delegate.onAdFailedToLoad(1, message)
        }

        override fun onShow(view: MyTargetView) {
            delegate.onAdOpened()
        }

        override fun onLoad(view: MyTargetView) {
            delegate.onAdLoaded()
        }

        override fun onClick(view: MyTargetView) {
            delegate.onAdClicked()
        }
    }

    /** BannerController logs this as the mediation adapter; there is none. */
    override fun getAdUnitId(): String = ""

    override fun createView(): View {
        return this.adView
    }

    // BannerController calls showAd when it pauses.
    override fun showAd() {
    }

    override fun loadAd(request: AdRequest2) {
        adView.load()
    }

    // BannerController calls destroyAd when it resumes.
    override fun destroyAd() {
    }

    /**
     * Each call wraps the value in a new MyTargetListener.
     */
    override fun setAdListener(value: AdListener2) {
        val listener = MyTargetListener(value)
        adView.setListener(listener)
    }

    override fun setAdSize(value: AdSize2) {
        // native must be a MyTargetView.AdSize, or the cast throws.
        adSize = value
        val nativeSize = value.native
        adView.setAdSize(nativeSize as MyTargetView.AdSize)
    }

    override fun setAdUnitId(unitId: String) {
        // Slot IDs are integers, so a non-numeric unit ID throws NumberFormatException.
        adView.setSlotId(Integer.parseInt(unitId))
    }

    override fun setChildDirected(value: Int) {
        adView.id = value
    }

    override fun setTestMode(value: Boolean) {
        // Skips repeated values. Hiding uses INVISIBLE, so the banner keeps its layout space.
        if (visible == value) return
        visible = value
        adView.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

    // Nothing to set up here: the view is built at construction.
    override fun initialize() {
    }
}
