/*
 * Drives a single banner slot through its whole lifecycle. start() picks a starting provider,
 * subscribes to consent and screen events and runs updateBanner(), which uses license, remote
 * config, orientation and visibility to decide whether to load, reload or delete the banner.
 * Window and screen state feed updatePause(), which switches between pause() and resume();
 * resume() subscribes to license, remote config and location changes, and pause() drops those
 * subscriptions. Load results arrive through adLoaded() and adFailedToLoad(), which rotate through
 * adProviderQueue and fall back to a back-off repeater, while subclasses supply the platform view
 * through the do* hooks.
 */
package yo.lib.mp.model.ad

import rs.core.App
import rs.core.CoreConfig
import rs.core.MpContext
import rs.core.Repeater
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.system.ScreenStateMonitor
import rs.lib.mp.ad.AdController
import rs.lib.mp.ad.AdNetwork
import rs.lib.mp.ad.AdProvider
import rs.lib.mp.ad.AdSize2
import yo.core.AppBuild
import yo.core.options.PrefsStore
import yo.lib.mp.model.YoModel

abstract class BannerController(private val mpContext: MpContext) {
    /**
     * Queue index where the current rotation began; adFailedToLoad stops rotating once
     * currentAdProviderIndex wraps back to this value.
     */
    var startAdProviderIndex =0
    /**
     * Index into adProviderQueue of the provider in use; getCurrentAdProvider throws if the queue
     * is empty.
     */
    var currentAdProviderIndex = 0
    val onAdClicked = UnitSignal()
    /**
     * Starts true, so the first updatePause that computes a non-paused state calls resume().
     */
    var isPaused = true
    var canOpenWindow = true
    private var isPortraitOnly = false
    var adProviderQueue: Array<AdProvider> = emptyArray()
    /**
     * Retries loadBanner at the intervals set in init, and skips a tick while a load is still in
     * progress.
     */
    private val loadRepeater: Repeater
    protected var isLoading = false
    protected var isLoaded = false
    protected var isLastRequestFailed = false
    protected var isRunning = false
    protected var isDisposing = false
    private var isOrientationChanging = false
    private var isStubVisible = false

    /**
     * Clears both load flags before the subclass removes the view, so the next updateBanner pass
     * starts a new load.
     */
    private fun deleteBanner() {
        isLoading = false
        isLoaded = false
        doDeleteBanner()
    }

    private fun loadBanner() {
        doLoadBanner()
    }

    /**
     * Only real changes reach the subclass, and updateBanner never writes a null or zero height,
     * so the last non-zero height is kept.
     */
    var bannerContainerHeight = 0
        protected set(value) {
            if (field == value) return
            field = value
            doUpdateBannerContainerHeight(value)
        }


    internal  fun onConsentGiven(consentController: AdController) {
        reloadBanner()
    }

    internal fun onScreenOff() {
        updatePause()
    }

    internal fun onScreenOn() {
        updatePause()
    }

    /**
     * Pause
     */
    private fun pause() {
        log(level = CoreConfig.logLevel, "BannerController.pause()")
        doPause()
        doGetBanner()?.let {
            it.showAd()
            it.setTestMode(false)
        }
        setStubVisible(true)
        YoModel.licenseManager.onChange.unsubscribe(onLicenseChange)
        YoModel.remoteConfig.onChange.unsubscribe(onRemoteConfigChange)
        YoModel.locationManager.onChange.removeListener(onLocationManagerChange)
    }

    /**
     * Deletes only when a banner object exists, then always issues a fresh load.
     */
    private fun reloadBanner() {
        if (doGetBanner() != null) {
            deleteBanner()
        }
        loadBanner()
    }

    /**
     * Resume
     */
    private fun resume() {
        log(level = CoreConfig.logLevel, "BannerController.resume()")
        YoModel.locationManager.onChange.addListener(onLocationManagerChange)
        YoModel.licenseManager.onChange.subscribe(onLicenseChange)
        YoModel.remoteConfig.onChange.subscribe(onRemoteConfigChange)
        doGetBanner()?.let {
            it.destroyAd()
            it.setTestMode(true)
        }
        // The stub stays hidden only if a banner had already loaded before the resume.
        setStubVisible(!isLoaded)
        doResume()
        updateBanner()
    }

    private fun setStubVisible(v: Boolean) {
        if (isStubVisible == v) return
        isStubVisible = v
        doStubVisibleChange(v)
    }

    var isWindowPaused = false
        set(value) {
            if (field == value) return
            field = value
            updatePause()
        }

    /**
     * Starts true, so the controller stays paused until the host reports the window as started; a
     * change made before start() is stored without re-evaluating the pause state.
     */
    var isWindowStopped: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updatePause()
        }

    private fun updatePause() {
        // Paused whenever the window is paused or stopped or the screen is not full screen;
        // pause() or resume() runs only when this result changes.
        val isPause = isWindowPaused || isWindowStopped || !ScreenStateMonitor.isFullScreen
        if (isPaused == isPause) return
        isPaused = isPause
        if (isPause) pause() else resume()
    }

    private val onLicenseChange = {
        updateBanner()
    }

    private val onLocationManagerChange = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // Location changes are acted on only while a request is in flight: the request is
            // flagged for reload and updateBanner restarts it.
            if (!isLoading) return
            isReloadPending = true
            updateBanner()
        }
    }

    private val onRemoteConfigChange = {
        updateBanner()
    }

    var isPortraitOrientation = true
        set(value) {
            if (field == value) return
            field = value
            // While paused, the change is deferred by flagging a reload; while active,
            // isOrientationChanging makes updateBanner reload at once, and the stub text is then
            // refreshed.
            if (isRunning) {
                if (isPaused) {
                    isReloadPending = true
                } else {
                    isOrientationChanging = true
                    updateBanner()
                    updateStub()
                    isOrientationChanging = false
                }
            }
        }

    var isVisibleExtra: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (isRunning) {
                updateBanner()
            }
        }

    /**
     * Example: with isPortraitOnly true in landscape orientation, the banner is hidden even for a
     * free user.
     */
    val isVisible: Boolean
        /**
         * Is banner visible in UI
         */
        get() = isVisibleExtra && getAreAdsEnabled() && (!isPortraitOnly || isPortraitOrientation)

    protected var isReloadPending = false

    private fun updateStub() {
        // The default is the translated "Remove ads" with an empty button text; sale mode switches
        // to the full-version text with a discount button, and the temporary unlimited flag
        // overrides the message last.
        val removeAdsMessage = "Remove ads"
        var message = LocalizedStrings.translate(removeAdsMessage)
        val buttonMessage: String
        val discountPercent = YoModel.licenseManager.discountPercent
        if (YoModel.licenseManager.isSaleMode()) {
            buttonMessage = LocalizedStrings.formatString("Sale! {0}% off", "" + discountPercent)
            message = LocalizedStrings.translate("Get Full Version")
        } else {
            buttonMessage = ""
        }
        if (YoModel.licenseManager.isTemporaryUnlimitedRu) {
            message = LocalizedStrings.translate("Advertising")
        }
        doUpdateStub(message, buttonMessage)
    }

    protected var bannerSize: AdSize2? = null
        set(value) {
            if (field == value) return
            field = value
        }

    init {
        loadRepeater = Repeater {
            if (!isLoading) {
                loadBanner()
            }
        }
        loadRepeater.setIntervals(intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200))
        // The queue is composed once, at construction; start() only chooses the position in it
        // where loading begins.
        adProviderQueue = YoModel.ad.composeAdProviderQueue()
    }

    protected fun getAdaptiveBannerSize(): AdSize2? {
        // A zero width is reported to the crash reporter, but the size is still requested with
        // that width.
        if (doGetWindowWidth() == 0) {
            CrashReporter.logException(IllegalStateException("windowWidth is 0"))
        }
        return getCurrentAdProvider().getAdaptiveSize(mpContext, doGetWindowWidth())
    }

    /**
     * Ads are enabled only for free or temporary unlimited users, never in trial
     */
    protected fun getAreAdsEnabled(): Boolean {
        // Requires an ads build and no trial, plus either a free user without the no-ads purchase
        // or a temporary unlimited user, who passes both the first and the third clause.
        return (YoModel.licenseManager.isFree || YoModel.billingModel.isTemporaryUnlimitedUser)
                && AppBuild.isAdsBuild()
                && (!YoModel.licenseManager.isNoAdsPurchased || YoModel.billingModel.isTemporaryUnlimitedUser)
                && !YoModel.licenseManager.isTrial
    }

    protected fun adFailedToLoad() {
        if (isDisposing) return
        isLoaded = false
        isLoading = false
        setStubVisible(true)
        isLastRequestFailed = true
        // Example: with a queue of 3 and a start index of 1, failures move the index 1→2→0, and
        // the third failure returns to 1, so the repeater takes over instead of another immediate
        // reload.
        currentAdProviderIndex++
        if (currentAdProviderIndex > adProviderQueue.size - 1) {
            currentAdProviderIndex = 0
        }
        if (currentAdProviderIndex != startAdProviderIndex) {
            reloadBanner()
        } else {
            // A running repeater keeps its back-off (only a success starts it over).
            loadRepeater.start()
        }
    }

    protected fun adLoaded() {
        if (isDisposing) return
        isLoaded = true
        isLoading = false
        // A success resets the repeater's back-off and stores this provider's id, so the next
        // start() begins from it.
        loadRepeater.reset()
        PrefsStore.setLastGoodBannerProviderId(getCurrentAdProvider().id)
        if (isPaused) {
            doGetBanner()?.let {
                it.setTestMode(false)
                it.showAd()
            }
        }
        setStubVisible(false)
    }

    fun dispose() {
        // Set before the isRunning check, so late adLoaded and adFailedToLoad callbacks are
        // ignored even if start() never ran; setting isWindowPaused at the end moves updatePause
        // into the paused state.
        isDisposing = true
        if (!isRunning) return
        isRunning = false
        loadRepeater.stop()
        YoModel.ad.consentController?.events?.unsubscribe(::onConsentGiven)
        val screenMonitor = ScreenStateMonitor
        screenMonitor.screenEvent.unsubscribe(::onScreenOn)
        screenMonitor.orientationEvent.unsubscribe(::onScreenOff)
        if (isLoading || doGetBanner() != null) {
            deleteBanner()
        }
        isWindowPaused = true
    }

    fun getCurrentAdProvider(): AdProvider {
        return adProviderQueue[currentAdProviderIndex]
    }

    fun start() {
        isRunning = true
        val adQueueIds = adProviderQueue.joinToString(",") { it.id }
        // When the queue's makeup differs from the stored one, the remembered good provider is
        // cleared, so an id from an older queue is not used as the starting point.
        if (PrefsStore.lastBannerProviders != adQueueIds) {
            PrefsStore.setLastBannerProviders(adQueueIds)
            PrefsStore.setLastGoodBannerProviderId(null)
        }

        val goodId = PrefsStore.lastGoodBannerProviderId
        // Start from the provider that last loaded successfully
        run {
            // If the id is not in the queue, both indices keep their current values.
            val index = adProviderQueue.indexOfLast { it.id == goodId }
            if (index != -1) {
                startAdProviderIndex = index
                currentAdProviderIndex = index
            }
        }

        YoModel.ad.consentController?.events?.subscribe(::onConsentGiven)

        val screenMonitor = ScreenStateMonitor
        screenMonitor.screenEvent.subscribe(::onScreenOn)
        screenMonitor.orientationEvent.subscribe(::onScreenOff)
        updateBanner()
        updateStub()
        updatePause()
    }

    /**
     * Main banner update method.
     * It corresponds if banner should be visible and if it requires update
     */
    fun updateBanner() {
        App.eventQueue.update()
        // Recomputed on each pass, so a remote config change takes effect through isVisible.
        isPortraitOnly = YoModel.remoteConfig.getBoolean("hide_landscape_banner")
                || CoreConfig.forcePortraitOnly

        doUpdateBanner()
        val adSize = getCurrentAdProvider().getAdaptiveSize(mpContext, doGetWindowWidth())
        val height = adSize?.height
        if (height != null && height != 0) {
            bannerContainerHeight = height
        }
        if (isVisible && YoModel.ad.canRequestAds) {
            // A pending reload or an orientation change replaces the current banner and returns
            // early; otherwise a load starts only when nothing is loading or loaded, and a hidden
            // or non-requestable state removes any banner.
            if (isReloadPending || isOrientationChanging) {
                isReloadPending = false
                reloadBanner()
                return
            }
            if (!isLoading && !isLoaded) {
                loadBanner()
            }
        } else if (isLoading || isLoaded) {
            deleteBanner()
        }
    }

    protected abstract fun doPause()

    protected abstract fun doDeleteBanner()

    protected abstract fun doLoadBanner()

    protected abstract fun doResume()

    protected abstract fun doStubVisibleChange(v: Boolean)

    protected abstract fun doGetWindowWidth(): Int

    protected abstract fun doGetBanner(): AdNetwork?

    protected abstract fun doUpdateBanner()

    protected abstract fun doUpdateStub(message: String, buttonMessage: String)

    protected abstract fun doUpdateBannerContainerHeight(height: Int)

    companion object {
        const val BANNER_ID = 1
        const val TRACE = false
    }
}
