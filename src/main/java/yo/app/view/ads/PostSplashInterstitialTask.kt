/*
 * Loads a post-splash interstitial ad within a timeout and later shows it. The load listener and
 * the timeout tick each end the task: a load ends it with done(), and a failure or the timeout
 * ends it with errorFinish(). Each outcome sends post_splash_interstitial_load with a result of
 * loaded, failed or timeout. doFinish() detaches the listener and stops the timer. showAd() swaps
 * in a listener that runs the caller's callback once.
 */
package yo.app.view.ads

import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.service.Analytics
import rs.core.severe
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.core.task.Task2
import rs.core.time.RsTimer
import rs.lib.ad.InterstitialAdShower
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdLoadEvent
import rs.lib.mp.ad.NativeAdLoader2
import yo.lib.mp.model.YoModel
import yo.app.AndroidWindow
import java.util.HashMap

class PostSplashInterstitialTask(
    private val win: AndroidWindow
) : Task2() {

    /**
     * Both are lateinit, so doFinish(), isAdLoaded() and showAd() throw
     * UninitializedPropertyAccessException if they run before these are assigned.
     */
    private lateinit var interstitial: NativeAdLoader2
    private lateinit var timeoutTimer: RsTimer
    @JvmField
    var timeoutMs = 5000L

    override fun doFinish(e: TaskEvent) {
        p("PsiInterstitialTask.doFinish()")
        interstitial.setListener(null)
        timeoutTimer.tickEvent.remove(timeoutTick)
        timeoutTimer.stop()
    }

    override fun doStart() {
        p("PsiInterstitialTask.doStart()")
        val ad = YoModel.ad

        // check() throws IllegalStateException when ads cannot be requested, so the task fails at
        // start.
        check(ad.canRequestAds)

    }


    private val timeoutTick = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            p("PsiLoadTask.timeout()")
            errorFinish(RsError("timeout", LocalizedStrings.translate("Error")))
            val data = HashMap<String, String>()
            data["result"] = "timeout"
            Analytics.sendEvent("post_splash_interstitial_load", data)
        }
    }

    private val adListener: AdListener2 = object : AdListener2() {
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            severe("PsiLoadTask.onAdFailedToLoad()")
            // Once the timeout or an earlier callback has finished the task, late results are
            // ignored, so it finishes once and reports once.
            if (isFinished()) return
            val data = HashMap<String, String>()
            data["result"] = "failed"
            Analytics.sendEvent("post_splash_interstitial_load", data)
            val event = AdLoadEvent()
            event.errorCode = errorCode
            errorFinish(RsError("error", LocalizedStrings.translate("Error")))
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            p("PsiLoadTask.onAdLoaded()")
            if (isFinished()) return
            val data = HashMap<String, String>()
            data["result"] = "loaded"
            Analytics.sendEvent("post_splash_interstitial_load", data)
            done()
        }

    }

    fun isAdLoaded(): Boolean {
        return interstitial.isReady()
    }

    fun showAd(callback: Runnable) {
        p("PsiLoadTask.showAd(), loaded=" + interstitial.isReady())
        // The ad must be ready; otherwise this throws instead of showing.
        if (!interstitial.isReady()) {
            throw IllegalStateException("Interstitial is not loaded")
        }
        // Replaces the load listener, so load callbacks no longer reach the task after this point.
        interstitial.setListener(object : AdListener2() {
            private var isCallbackDone = false

            private fun runCallbackOnce() {
                if (isCallbackDone) return
                isCallbackDone = true
                callback.run()
            }

            override fun onAdClicked() {
                Analytics.sendEvent("interstitial_ad_clicked", null)
            }

            override fun onAdClosed() {
                p("PsiLoadTask.adClosed()")
                runCallbackOnce()
            }

            override fun onAdImpression() {
                p("PsiLoadTask.onAdImpression()")
            }

            // Leaving the app also counts as a dismissal, so the callback runs once, on leaving
            // or on close, whichever comes first.
            override fun onAdLeftApplication() {
                p("PsiLoadTask.onAdLeftApplication()")
                runCallbackOnce()
            }

            override fun onAdOpened() {
                p("PsiLoadTask.onAdOpened()")
            }
        })
        p("PsiLoadTask, before show()")

        (interstitial as InterstitialAdShower).showAd(win.getActivity())
    }

}
