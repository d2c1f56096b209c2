/*
 * Picks and runs at most one guide at a time for a YoWindow. startFirstGuide2 may be called only
 * once; it calls chooseGuide, in test builds only after the ad consent task ends. chooseGuide
 * walks an ordered list of conditions and starts the first guide that applies through startGuide2.
 * startGuide2 cancels any current guide before recording the new one, and onGuideFinished clears
 * currentGuide when that guide ends. The finishedEvent listeners dispose finished guides and chain
 * follow-ups: location search leads to the swipe tutorial, the swipe tutorial to
 * onSwipeGuideFinished, and the inspector tutorial to showFeatureGuide.
 */
package yo.lib.mp.guide

import rs.core.MathUtil
import rs.core.d
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.task.TaskWrapper
import rs.core.time.TimeUtil
import rs.lib.mp.ad.AdController
import yo.core.AppBuild
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.window.YoWindow

/**
 * Controls different kind of guides (tutorials).
 */
abstract class GuideController(val window: YoWindow) {
    /**
     * Makes a second startFirstGuide2 call throw.
     */
    private var started = false
    /**
     * Checked by the deferred consent callback so that no guide is chosen after dispose.
     */
    private var disposed = false
    /**
     * Runs after the initial location search guide ends. The guide is disposed, and unless it was
     * cancelled, on a TV, or the tutorial is complete, the swipe tutorial starts
     * immediately.
     */
    private val initialGuideListener = object : ObjectEventListener<Guide> {
        override fun onEvent(g: Guide) {
            val cancelled = g.cancelled
            g.dispose3()

            if (cancelled || DeviceInfo.isTv()) return
            if (GeneralOptions.tutorial_complete) return

            p("Initial TimeSwipeGuide()")
            val timeSwipeGuide = SwipeTutorialGuide(this@GuideController)
            timeSwipeGuide.immediate = true
            timeSwipeGuide.finishedEvent.addListener(guideDoneListener)
            startGuide2(timeSwipeGuide)
        }
    }

    /**
     * Attached to swipe tutorials. It disposes the finished guide and, unless it was cancelled,
     * hands control to the subclass through onSwipeGuideFinished.
     */
    private val guideDoneListener: ObjectEventListener<Guide> = object : ObjectEventListener<Guide> {
        override fun onEvent(g: Guide) {
            val cancelled = g.cancelled
            g.dispose3()

            if (cancelled) return

            onSwipeGuideFinished()
        }
    }

    /**
     * Disposes the finished inspector tutorial, clears currentGuide, and unless the tutorial was
     * cancelled moves on to showFeatureGuide.
     */
    private val inspectorListener: ObjectEventListener<Guide> = object : ObjectEventListener<Guide> {
        override fun onEvent(g: Guide) {
            val cg: Guide? = g
            if (cg == null) {
                severe("Inspector tutorial was interrupted")
                return
            }

            val cancelled = cg.cancelled
            cg.dispose3()

            currentGuide = null

            if (cancelled) return

            showFeatureGuide()
        }
    }

    companion object

    fun dispose() {
        disposed = true
        // dispose3 cancels the guide first if it is still active, so its finish listeners still
        // run.
        currentGuide?.dispose3()
        currentGuide = null
    }

    private var inspectorStarted = false

    var currentGuide: Guide? = null

    fun onGuideFinished(guide: Guide) {
        // Ignores guides that are no longer current, so a replaced guide finishing late cannot
        // clear its successor.
        if (currentGuide != guide) return
        currentGuide = null
    }

    fun startFirstGuide2() {
        if (started) throw IllegalStateException("startFirstGuide() called for the second time")
        started = true
        val consentController: AdController? = YoModel.ad.consentController
        // In test builds with device info available and a consent controller, guide selection
        // waits for the consent task; the callback does nothing if the controller was disposed in
        // the meantime.
        if (AppBuild.isTestBuild() && DeviceInfo.isAvailable() && consentController != null) {
            val task = consentController.task ?: throw IllegalStateException("Required value was null.")
            val taskWrapper = TaskWrapper(task)
            taskWrapper.onFinishCallbackFun = {
                if (!disposed) {
                    chooseGuide()
                }
            }
            taskWrapper.start()
        } else {
            chooseGuide()
        }
    }

    fun startGuide2(guide: Guide) {
        d("GuideController", "startGuide: $guide")
        val cg = currentGuide
        // The old guide is cancelled while it is still current, so its finish clears currentGuide
        // through onGuideFinished before the new guide is stored.
        if (cg != null) {
            severe("startGuide(), currentGuide is not null, value=$cg, cancelled")
            cg.cancel()
        }
        currentGuide = guide
        guide.start2()
    }

    protected fun startInspectorTutorial() {
        // A repeat request is recorded as an exception and ignored, so the inspector tutorial runs
        // at most once per controller.
        if (inspectorStarted) {
            CrashReporter.recordException(IllegalStateException("Inspector tutorial was already started"))
            return
        }
        inspectorStarted = true
        val g = SingletonGuide(this)
        g.finishedEvent.addListener(inspectorListener)
        startGuide2(g)
    }

    fun showDefaultGuide() {
        // Does nothing when a ScreenGuide is already current.
        if (currentGuide !is ScreenGuide) {
            val wt = ScreenGuide(this)
            wt.level = 1
            wt.immediate = true
            startGuide2(wt)
        }
    }

    protected open fun showFeatureGuide() {
        if (LandscapesDiscoveryGuide.isFirstShowAllowed()) {
            startGuide2(LandscapesDiscoveryGuide(this))
        }
    }

    protected abstract fun tryShowPromoGuide(): Boolean

    protected abstract fun tryShowSystemGuide(): Boolean

    protected abstract fun onSwipeGuideFinished()

    /**
     * Returns true when a guide was started (and on TV, where only the location search can start)
     * and false when nothing applies. Checks run in priority order and the first match wins.
     */
    private fun chooseGuide(): Boolean {
        val model = YoModel
        // With no selected location, the location search guide comes first whatever the tutorial
        // state.
        if (model.locationManager.selectedId == null) {
            val g = InitialLocationSearchGuide(this)
            g.finishedEvent.addListener(initialGuideListener)
            startGuide2(g)
            return true
        }

        if (DeviceInfo.isTv()) {
            return true
        }

        val now = TimeUtil.currentTimeMillis()
        val swipeOpt = GeneralOptions
        var isReminder = false
        // 1000 × 3600 × 24 × 60 = 5,184,000,000 ms, or 60 days. If swipe was never used or not
        // used within that span, a counter accepted by MathUtil.isPowerOfTwoExceptOne makes this
        // launch a reminder and is not incremented; any other counter is incremented.
        if (TimeUtil.isUnset(swipeOpt.screenSwipeLastUseTimestamp) || now - swipeOpt.screenSwipeLastUseTimestamp > 1000L * 3600 * 24 * 60) {
            if (MathUtil.isPowerOfTwoExceptOne(swipeOpt.screenSwipeGuideRemindCounter)) {
                isReminder = true
            } else {
                swipeOpt.screenSwipeGuideRemindCounter += 1
            }
        }
        // Once the tutorial is complete, and this is not a reminder, the feature guides below are
        // tried in order. Otherwise the code falls through to the swipe tutorial.
        if (swipeOpt.tutorial_complete && !isReminder) {
            // With the HUD hidden and swipe-down not yet done, an immediate level-1 ScreenGuide
            // comes first.
            if (!UiOptions.hud.isVisible && !swipeOpt.tutorial_swipe_down_complete){
                val timeSwipeGuide = ScreenGuide(this)
                timeSwipeGuide.level = 1
                timeSwipeGuide.immediate = true
                startGuide2(timeSwipeGuide)
                return true
            }

            if (!swipeOpt.tutorial_inspector_complete && !UiOptions.Hud.inspector.isVisible) {
                startInspectorTutorial()
                return true
            }

            if (tryShowHudGuide()) return true

            val locationManager = model.locationManager
            val info = LocationInfos.get(locationManager.resolveId(locationManager.selectedId))
            val daytime = info.isDay(TimeUtil.getLocalTime(info.timeZone))
            // The egg hunt needs daytime at the selected location, fun options enabled and an
            // unseen welcome; EggHuntGuide sets the seen flag only when its panel times out.
            if (daytime && swipeOpt.funOptions.isEnabled && !EggHuntOptions.isWelcomeSeen) {
                startGuide2(EggHuntGuide(this))
                return true
            }

            if (RadarButtonGuide.isFirstShowAllowed()) {
                startGuide2(RadarButtonGuide(this))
                return true
            }

            if (LandscapesDiscoveryGuide.isFirstShowAllowed()) {
                startGuide2(LandscapesDiscoveryGuide(this))
                return true
            }

            if (tryShowPromoGuide()) return true

            if (ScreenGuide.isEnabled()) {
                startGuide2(ScreenGuide(this))
                return true
            }

            val psiDisplay = AdsSettings.INSTANCE.psiDisplayTimestamp
            // True only if the display timestamp is set and lies within the last 60000 ms.
            val psiWasShown = !TimeUtil.isUnset(psiDisplay) && now - psiDisplay < 60000 // 1 min

            // The showcase needs a build that is both paid and test, a rating prompt seen more
            // than a year ago, at least 15 sessions, and no display in the last minute.
            if (AppBuild.isPaidBuild() && swipeOpt.isRateSeenMoreThanYearAgo() &&
                AppBuild.isTestBuild() && PrefsStore.activitySessionCount >= 15 &&
                !psiWasShown
            ) {
                startGuide2(ShowcaseGuide(this))
                return true
            }

            if (tryShowSystemGuide()) return true

            if (model.licenseManager.isSaleMode() && model.licenseManager.isFree) {
                val currentTime = TimeUtil.currentTimeMillis()
                val lastSaleDate = swipeOpt.lastSaleDate
                // 1000 × 3600 × 24 × 30 = 2,592,000,000 ms. When no sale date is stored, or the
                // last one is over 30 days old, the sale cycle restarts with launch count 0 and
                // delta 4.
                if (lastSaleDate == 0L || lastSaleDate + 1000L * 3600 * 24 * 30 < currentTime) {
                    swipeOpt.lastSaleDate = currentTime
                    GeneralOptions.setOfferLaunchCount("sale", 0L)
                    GeneralOptions.setOfferLaunchDelta("sale", 4L)
                }
                val forecastGuideLaunchCount = GeneralOptions.getOfferLaunchCount("sale")
                // A launch count of -1 blocks the forecast guide. After a reset to 0, any session
                // count of 0 or more passes.
                if (forecastGuideLaunchCount != -1L && PrefsStore.activitySessionCount >= forecastGuideLaunchCount) {
                    startGuide2(ForecastGuide(this))
                    return true
                }
            }

            if (FixWeatherGuide.isFirstShowAllowed()) {
                startGuide2(FixWeatherGuide(this))
                return true
            }

            // No guide applied; currentGuide is left unchanged.
            return false
        }
        p("First TimeSwipeGuide()")
        // Reached when the tutorial is incomplete or this launch is a swipe reminder; only
        // reminders are reported to analytics.
        if (isReminder) {
            Analytics.sendEvent("screen_swipe_reminder", null)
        }

        val guide = SwipeTutorialGuide(this)
        guide.setSwipeReminder(isReminder)
        guide.finishedEvent.addListener(guideDoneListener)
        startGuide2(guide)
        return true
    }

    protected abstract fun tryShowHudGuide():Boolean

}
