/*
 * Runs one rewarded-video offer through to a single result. show() subscribes to the owner's
 * reward and close signals, then either asks the view to show the video at once or starts a
 * one-second timer that polls the owner. On each tick, the poll shows the video if it has loaded;
 * after WAIT_SECONDS ticks it asks for an interstitial and finishes with NO_AD. finish() lets only
 * the first result out, and dispose() stops the timer and drops the owner subscriptions.
 */
package yo.lib.mp.model.ad

import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.UnitSignal
import rs.core.time.RsTimer
import yo.lib.mp.model.YoModel

/**
 * Offers a rewarded video: shows it when loaded, else waits up to WAIT_SECONDS for it to load and
 * then falls back to an interstitial. The outcome goes out through onFinish.
 */
class RewardedVideoWithFallbackViewModel {
    class FinishEvent(@JvmField val result: RewardedVideoResult) : Event(Event.CHANGE)

    @JvmField
    val onAdLoadWaitStarted = FunctionSignal<Any?>()

    @JvmField
    val onAdLoadWaitTick = FunctionSignal<Any?>()

    @JvmField
    val onAdLoadWaitFinished = FunctionSignal<Any?>()

    @JvmField
    val onShowRewardedVideo = UnitSignal()

    @JvmField
    val onShowInterstitial = UnitSignal()

    @JvmField
    val onFinish = FunctionSignal<RewardedVideoResult>()

    val rewardedVideoOwner: RewardedVideoOwner?
        get() = YoModel.ad.rewardedVideoOwner

    val interstitialOwner: InterstitialOwner?
        get() = YoModel.ad.interstitialOwner

    var waitedSeconds = 0
        private set

    private var timer: RsTimer? = null
    private var finished = false

    /**
     * A reward ends the offer as WATCHED, and a close without a reward ends it as NO_AD.
     */
    private val rewardListener: (Any?) -> Unit = { finish(RewardedVideoResult(RewardedVideoResult.WATCHED)) }
    private val closeListener: (Any?) -> Unit = {
        if (rewardedVideoOwner?.rewarded != true) finish(RewardedVideoResult(RewardedVideoResult.NO_AD))
    }

    fun show() {
        val owner = rewardedVideoOwner
        if (owner == null) {
            // With no owner configured, the offer ends at once as NO_AD, before any subscription.
            finish(RewardedVideoResult(RewardedVideoResult.NO_AD))
            return
        }
        owner.onRewarded.subscribe(rewardListener)
        owner.onAdClosed.subscribe(closeListener)
        if (owner.isLoaded()) {
            onShowRewardedVideo.fire()
            return
        }
        owner.load()
        waitedSeconds = 0
        onAdLoadWaitStarted.fire(null)
        // Ticks once a second; the tick handler, not the timer, decides when the wait ends.
        val t = RsTimer(1000L, WAIT_SECONDS)
        t.tickEvent.subscribe { onWaitTick() }
        timer = t
        t.start()
    }

    private fun onWaitTick() {
        waitedSeconds++
        onAdLoadWaitTick.fire(null)
        if (rewardedVideoOwner?.isLoaded() == true) {
            stopWait()
            onShowRewardedVideo.fire()
            return
        }
        // With WAIT_SECONDS 10, the tenth tick without a loaded ad (waitedSeconds 10) takes this
        // branch.
        if (waitedSeconds >= WAIT_SECONDS) {
            stopWait()
            if (interstitialOwner != null) onShowInterstitial.fire()
            finish(RewardedVideoResult(RewardedVideoResult.NO_AD))
        }
    }

    private fun stopWait() {
        // Returns when no wait is running, so onAdLoadWaitFinished fires at most once per wait.
        val t = timer ?: return
        timer = null
        t.stop()
        onAdLoadWaitFinished.fire(null)
    }

    fun finish(result: RewardedVideoResult) {
        // Only the first result is sent; later rewards, closes or timeouts are ignored.
        if (finished) return
        finished = true
        stopWait()
        onFinish.fire(result)
    }

    /**
     * Stops the wait without sending any result.
     */
    fun cancel() {
        stopWait()
    }

    /** The wait for the ad does not count while its screen is paused; waitedSeconds carries on. */
    fun pause() {
        timer?.stop()
    }

    fun resume() {
        timer?.start()
    }

    /**
     * Unsubscribes from whatever owner YoModel.ad holds at disposal, which is the one show() used
     * only if it has not been replaced since.
     */
    fun dispose() {
        stopWait()
        rewardedVideoOwner?.let {
            it.onRewarded.unsubscribe(rewardListener)
            it.onAdClosed.unsubscribe(closeListener)
        }
    }

    companion object {
        const val WAIT_SECONDS = 10

        /**
         * Starts loading the ads an offer would show, so they are ready in time.
         */
        @JvmStatic
        fun requestAdOwnersToLoad() {
            YoModel.ad.rewardedVideoOwner?.load()
            YoModel.ad.interstitialOwner?.load()
        }
    }
}
