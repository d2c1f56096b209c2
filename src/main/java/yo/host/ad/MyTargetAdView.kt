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

    override val trackingId: String?
        get() = null

    override fun createView(): View {
        return this.adView
    }

    override fun pauseAd() {
    }

    override fun requestAd(request: AdRequest2) {
        adView.load()
    }

    override fun resumeAd() {
    }

    /**
     * Null detaches any listener. Otherwise each call wraps the value in a new MyTargetListener.
     */
    override fun setAdListener(value: AdListener2?) {
        if (value == null) {
            adView.setListener(null)
            return
        }
        val listener = MyTargetListener(value)
        adView.setListener(listener)
    }

    override fun setAdSize(value: AdSize2?) {
        // checkNotNull throws IllegalStateException on null. nativePeer must be a
        // MyTargetView.AdSize, or the cast throws.
        adSize = checkNotNull(value)
        val nativeSize = value.nativePeer
        adView.setAdSize(nativeSize as MyTargetView.AdSize)
    }

    override fun setAdUnitId(unitId: String) {
        // Slot IDs are integers, so a non-numeric unit ID throws NumberFormatException.
        adView.setSlotId(Integer.parseInt(unitId))
    }

    override fun setViewId(value: Int) {
        adView.id = value
    }

    override fun setVisible(value: Boolean) {
        // Skips repeated values. Hiding uses INVISIBLE, so the banner keeps its layout space.
        if (visible == value) return
        visible = value
        adView.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

    override fun startAd() {
        adView.destroy()
    }
}
