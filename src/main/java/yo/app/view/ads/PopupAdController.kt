/*
 * Decides when a full-screen ad may appear and which kind opens. Window start and stop, native
 * window open and close, license changes and the native splash ad's load finish all lead to
 * update(), which needs a pending request plus every license, build, option, window and
 * launch-count condition. Early passing requests are spent on preloading the native splash ad, and
 * the timeout timer keeps shows apart. show() then opens the native popup or a paid-feature offer.
 * start() subscribes the handlers, and dispose() removes the same ones.
 */
package yo.app.view.ads

import rs.core.CoreConfig
import rs.core.event.EventListener
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.service.Analytics
import rs.core.time.RsTimer
import rs.lib.DeviceProfile
import rs.lib.mp.ad.AdLoadEvent
import yo.activity.MainFragment
import yo.app.AndroidWindow
import yo.core.AppBuild
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.window.YoWindow
import yo.lib.mp.window.ui.isEnabled
import java.util.HashMap
import kotlin.random.Random

class PopupAdController(
    var win: YoWindow
) {
    /**
     * firstSkipCountdown is how many passing update() calls only preload instead of showing;
     * skipCountdown is what is left of it. For example, with a first skip count of 2, the first
     * two passing calls load the ad and the third shows it.
     */
    private var firstSkipCountdown = 0L
    private var skipCountdown = 0L
    /**
     * Set to true only on the native popup path and cleared by the popup's close callback; while
     * it is true, update() refuses to show.
     */
    var isVisible = false
        private set
    private var isShowRequested = false
    /**
     * One-tick timer lasting interstitial_timeout_sec. While it runs, update() will not show, so
     * shows are at least that far apart, for example 60 seconds for a value of 60.
     */
    private var timeoutTimer: RsTimer? = null
    private var isDisposing = false
    /**
     * Counts show() calls, and every fourth call forces a paid-feature offer.
     */
    private var interstitialCounter = 0
    private var minimalLaunchCount = 10L

    private val tickWait = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
        }
    }

    /**
     * The first assignment only copies the default 0. skipCountdown is set again after
     * firstSkipCountdown is read from remote config so it starts at the configured value.
     */
    init {
        skipCountdown = firstSkipCountdown
        minimalLaunchCount = 10L
        var timeoutSec = YoModel.remoteConfig.getLongParameter("interstitial_timeout_sec")
        val timer = RsTimer(timeoutSec * 1000, 1)
        timer.tickEvent.add(tickWait)
        timeoutTimer = timer
        minimalLaunchCount = YoModel.remoteConfig.getLongParameter("interstitial_minimal_launch_count")
        firstSkipCountdown = YoModel.remoteConfig.getLongParameter("interstitial_first_skip_count")
        skipCountdown = firstSkipCountdown
    }

    /**
     * resultCode goes both to the dialog and to onActivityResultCode on unlock. win must be an
     * AndroidWindow and its fragment a MainFragment, or the casts throw ClassCastException.
     */
    private fun openPaidFeatureOffer(title: String, description: String?, subtitle: String, resultCode: Int, runnable: Runnable?) {
        val androidWin = win as AndroidWindow
        val dialog = win.nativeUi.createFeatureOfferDialog(title, description, resultCode)
        dialog.isEnabled = false
        dialog.subtitle = subtitle
        dialog.rewardEvent.addListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                val fragment = (androidWin.fragment as MainFragment)
                fragment.onAfterNativePopupClosed()
                runnable?.run()
            }
        })
        // onBeforeNativeWindowOpen here is matched by onAfterNativePopupClosed in the reward
        // listener.
        val fragment = (androidWin.fragment as MainFragment)
        p("openPaidFeatureOffer(), before full-version offer")
        fragment.onBeforeNativeWindowOpen()
        dialog.unlockWith { androidWin.onActivityResultCode(resultCode) }
    }

    fun dispose() {
        isDisposing = true
        timeoutTimer?.tickEvent?.remove(tickWait)
        timeoutTimer = null
        win.startEvent.unsubscribe(onStart)
        win.stopEvent.unsubscribe(onStop)
        win.nativeOpenedEvent.unsubscribe(onNativeWindowOpen)
        win.nativeClosedEvent.unsubscribe(onNativeWindowClose)
        YoModel.licenseManager.onChange.unsubscribe(onLicenseChange)
        (YoModel.ad.nativeSplashOwner as NativeSplashAdOwner).onLoadFinish.remove(onAdLoadFinish)
    }

    /**
     * The request stays pending until an update() passes every check, so several calls before that
     * produce a single show.
     */
    fun requestShow() {
        isShowRequested = true
        update()
    }

    fun show() {
        val ad = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        interstitialCounter++
        val isLoaded = ad.isLoaded()
        val data = HashMap<String, String>()
        data["loaded"] = isLoaded.toString()
        Analytics.sendEvent("interstitial_show", data)
        // Counter values 4 and 8 open an offer even when an ad is loaded; values 1 to 3 open the
        // native popup if it is loaded. With nothing loaded an offer is always chosen.
        if (interstitialCounter % 4 == 0 || !isLoaded) {
            // For a temporary unlimited RU license nothing opens on this path, though the counter
            // has already advanced.
            if (!YoModel.licenseManager.isTemporaryUnlimitedRu) {
                showYoInterstitial {
                    isVisible = false
                }
            }
        } else {
            isVisible = true
            win.getOrCreateNativePopupAdController().openDialog {
                isVisible = false
            }
        }
    }

    /**
     * Odds are 50% no-ads (code 0), 25% all landscapes (code 1) and 25% notification forecast
     * (code 2), because the second draw only happens when the first is 0.5 or above.
     */
    fun showYoInterstitial(runnable: Runnable?) {
        var rand = Random.nextDouble()
        if (rand < 0.5) {
            this.openPaidFeatureOffer(LocalizedStrings.translate("No advertising"), LocalizedStrings.translate("Get rid of these pesky ads"), "new_york_no_ads", 0, runnable)
            return
        }
        rand = Random.nextDouble()
        if (rand < 0.5) {
            this.openPaidFeatureOffer(LocalizedStrings.translate("All landscapes available"), null, "all_landscapes_available", 1, runnable)
        } else {
            this.openPaidFeatureOffer(LocalizedStrings.translate("Forecast in notification area"), null, "notification_forecast", 2, runnable)
        }
    }

    fun start() {
        win.startEvent.subscribe(onStart)
        win.stopEvent.subscribe(onStop)
        win.nativeOpenedEvent.subscribe(onNativeWindowOpen)
        win.nativeClosedEvent.subscribe(onNativeWindowClose)
        YoModel.licenseManager.onChange.subscribe(onLicenseChange)
        (YoModel.ad.nativeSplashOwner as NativeSplashAdOwner).onLoadFinish.add(onAdLoadFinish)
    }

    fun update() {
        val contr = YoModel.licenseManager
        // The launch count must be strictly greater than minimalLaunchCount, so with 10 the
        // earliest show is in session 11; debug builds skip this check.
        var canShow = isShowRequested && !isVisible && (contr.isFree || YoModel.billingModel.isTemporaryUnlimitedUser) && AppBuild.isAdsEnabled() && !contr.isTrial && !win.isStopped && !contr.isNoAdsPurchased && !DebugOptions.isSplashAdsDisabled && (GeneralOptions.tutorial_complete || DeviceProfile.isTelevision) && !win.hasOpenNativeWindows() && (CoreConfig.isDebug || PrefsStore.activitySessionCount > minimalLaunchCount)
        if (canShow) {
            // The request is consumed as soon as the checks pass, even if the skip countdown or
            // the running timer then blocks the show.
            isShowRequested = false
        }
        if (canShow) {
            if (skipCountdown > 0L) {
                val ad = YoModel.ad
                val owner = ad.nativeSplashOwner as NativeSplashAdOwner
                // Loads only when nothing is loading or loaded and ads may be requested; the
                // countdown drops either way.
                if (!owner.isLoading() && !owner.isLoaded()) {
                    if (ad.canRequestAds)
                        owner.load()
                }
                skipCountdown--
                canShow = false
            }
        }
        val timer = timeoutTimer
        if (timer != null) {
            canShow = canShow && !timer.isRunning()
        }
        if (canShow) {
            // Stop before start restarts the timer from its full period.
            timeoutTimer?.stop()
            timeoutTimer?.start()
            show()
        }
    }


    /**
     * Handlers are kept in fields so that dispose() unsubscribes the same instances start()
     * subscribed.
     */
    private val onStop: () -> Unit = {
        update()
    }

    private val onStart: () -> Unit = {
        update()
    }

    private val onNativeWindowOpen: () -> Unit = {
        update()
    }

    private val onNativeWindowClose: () -> Unit = {
        update()
    }

    // The splash owner's load finish carries no value.
    private val onAdLoadFinish: (Any?) -> Unit = {
        update()
    }

    private val onLicenseChange = {
        if (!isDisposing) {
            update()
        }
    }

    companion object {
        private val DEBUG = false
    }
}
