package yo.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.event.FunctionSignal
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.logMessage
import rs.core.logSevere
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.lib.android.bitmap.BitmapManager
import rs.lib.android.sound.AudioSoundManager
import yo.activity.ActivityIntentParser
import yo.activity.IntentExtras
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.activity.MainScreenCommands
import yo.activity.guide.AndroidGuideController
import yo.activity.guide.LandscapeTrialGuide
import yo.app.view.AppView
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.host.HostApp
import yo.lib.mp.model.options.SoundOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.landcape.ui.mp.migration.MoveLandscapesToPermittedStorageTask
import yo.lib.mp.PermissionCallback
import yo.lib.mp.ad.BannerAdBinder
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.guide.GuideController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.promo.video.PromoVideoController
import yo.lib.mp.window.BugReportSender
import yo.lib.mp.window.WindowBase2
import yo.lib.mp.window.YoWindow
import rs.core.task.Task2
import yo.lib.gl.AppGlSurface
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.window.WindowPreloadTask
import yo.nativeland.shared.NativeLandRegistry
import yo.ui.DataTransferMode
import yo.ui.StoragePermissionWizard

/**
 * Android side of YoWindow. fragment and container are lateinit, so anything that reads them
 * before they are assigned throws UninitializedPropertyAccessException.
 */
abstract class AndroidWindow(val context0: Context, @JvmField val androidView: View, clientItem: String) : YoWindow(clientItem) {

    private var hostLoaded = false
    var splashPending = false
    private var adController: BannerAdBinder? = null
    private var videoPromoController: PromoVideoController? = null
    private var popupAdController: PopupAdController? = null
    lateinit var container: ViewGroup

    @JvmField
    val hostLoadedEvent = UnitSignal()
    private val readyEvent = UnitSignal()

    /**
     * Set when opened from a notification.
     * While != -1, weather is not refreshed on user entrance.
     */
    private var splashDeadline: Long = -1
    /**
     * A no-op passed as the ad close callback, since nothing needs to follow the ad.
     */
    private val continueAction: () -> Unit = { this.emptyAction() }
    private val licenseChangeAction = { handleLicenseChange(this) }
    private val wizardListener: ObjectEventListener<StoragePermissionWizard.Result> = WizardListener()


    lateinit var fragment: Fragment
        protected set

    init {
        nativeUi = LandscapeWizardWindow(this)
        pendingStartOptions = ActivityIntentParser()
    }

    /**
     * The host's layout that the window's views go into (the GL surface, when the preload makes it).
     */
    fun attachTo(container: ViewGroup) {
        this.container = container
    }

    fun requestSplash() {
        onSplashRequested()
    }

    protected abstract fun onSplashRequested()

    private fun showSplashAdIfNeeded() {
        val adSettings = AdsSettings.INSTANCE
        // The display stamp is written before choosing an ad and is read by
        // isPsiDisplayTimeoutPassed.
        adSettings.timestampPsiDisplay()

        // Cleared first, so a later onStartHook does not show the splash a second time.
        splashPending = false
        val nativeSplashOwner = YoModel.ad.nativeSplashOwner

        if (nativeSplashOwner?.isLoaded() == true) {
            getOrCreateNativePopupAdController().openDialog(continueAction)
        } else {
            // When isTemporaryUnlimitedRu is true, no interstitial is shown and the buy-unlimited
            // stamp is left unchanged.
            if (!YoModel.licenseManager.isTemporaryUnlimitedRu) {
                getPopupAdController().showYoInterstitial { continueAction.invoke() }
                adSettings.timestampPsiBuyUnlimited()
            }
        }
    }

    private fun getPopupAdController(): PopupAdController {
        if (popupAdController == null) {
            popupAdController = PopupAdController(this)
        }
        // Created lazily on first use and disposed in dispose. getVideoPromoController follows the
        // same lazy pattern.
        return popupAdController as PopupAdController
    }

    override fun onStartHook() {
        App.mainThread().assertThread()
        // The stored volume is reapplied only when role is 2.
        if (role == 2) {
            val options = SoundOptions
            soundManager.setVolume(options.volume)
        }
        refreshLimitedDays()
        YoModel.licenseManager.onChange.subscribe(licenseChangeAction)
        refreshWeatherIfNeeded()

        val options = GeneralOptions

        // A one-time upgrade for older installs. The persisted flag is written before the discard,
        // so the upgrade never repeats, even if the discard fails.
        if (options.getInstallVersionCodeInt() < 461 && !options.werePhotoLandscapesUpgradedForYoWindow_2_4) {
            options.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
            discardAllLocationDigests()
        }

        if (options.getInstallVersionCodeInt() < 535 && !options.wereRegionsUpgradedForYoWindow_2_7) {
            logMessage("Upgrading regions")
            options.wereRegionsUpgradedForYoWindow_2_7 = true
            discardAllLocationDigests()
        }

        // The popup ad controller is started only when role is 1 and splash ads are not
        // disabled in debug options.
        if (role == 1 && !DebugOptions.isSplashAdsDisabled) {
            getPopupAdController().start()
        }

        // The splash is shown only while the window is started and not paused, and only if no
        // suppression rule applies.
        if (splashPending && !isStopped && !isPaused) {
            if (!isSplashAdSuppressed()) {
                showSplashAdIfNeeded()
            }
        }

        landscapeChangeEvent.fire()
    }

    private fun isSplashAdSuppressed(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) {
            return true
        }
        // An open guide suppresses the splash only when role is 1.
        if (role == 1) {
            if (guide.currentGuide != null) {
                return true
            }
        }

        val nativeSplashOwner = YoModel.ad.nativeSplashOwner
        val nativeAdOn = nativeSplashOwner?.isLoaded() == true
        if (!nativeAdOn) {
            val psiBuyUnlimitedTimestamp = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
            val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            if (!TimeUtil.isUnset(psiBuyUnlimitedTimestamp)) {
                // The remote timeout is in seconds. For example, 3600 s after a stamp at t
                // suppresses the splash until t + 3600000 ms. This is checked only when no native
                // splash is loaded, matching the interstitial path that sets this stamp.
                if (TimeUtil.now() < psiBuyUnlimitedTimestamp + timeoutSec * 1000L) {
                    return true
                }
            }
        }

        return false
    }

    override fun onSensorsHook() {
        logMessage("AndroidWindow.doCreate(), before create preload task")
        // The landscapes' sounds; the preload hands it to the landscape context.
        soundManager = AudioSoundManager(context0, "sound")
        val preloadTask = PreloadTask(this)
        preloadTask.contextListener = { notifyNativeLandscape(it) }
        this.preloadTask = preloadTask
    }

    private fun notifyNativeLandscape(it: LandscapeContext) {
        NativeLandRegistry.registerParts(it)
    }

    override fun onPauseHook() {
    }

    override fun onContentStartHook() {
        androidGlView.glSurfaceView.onResume()
        glView.renderer.setPaused(false)
    }

    /**
     * The window counts as interactive only in portrait orientation.
     */
    override val isInteractive get() = context0.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    override fun onContentStopHook() {
        glView.renderer.setPaused(true)
        // The pause is queued through the GL thread and then handed to the main thread. The window
        // may be destroyed in between, which scheduleGlPause checks.
        glThreadController.post { this.scheduleGlPause(this) }
    }

    override fun createBannerController(): BannerController {
        return AndroidBannerController("ca-app-pub-0000000000000000/0000000000", context0, androidView)
    }

    override fun createGuide(): GuideController {
        return AndroidGuideController(this)
    }

    override fun dispose() {
        if (YoWindow.logEnabled) {
            logMessage("YoWindow.dispose(), this=$this")
        }
        // The explicit teardown below runs only when a restart was requested.
        if (!isRestartRequested) {
            super.dispose()
            return
        }

        if (isGlActive) {
            // Dispose disposable model first
            sceneModel.dispose()
        }
        // Dispose everything we created
        adController?.dispose()
        adController = null

        popupAdController?.dispose()
        popupAdController = null

        nativePopupAdController?.dispose()
        nativePopupAdController = null

        stage?.dispose()
        stage = null

        // Unregister
        YoModel.licenseManager.onChange.unsubscribe(licenseChangeAction)
        if (isGlActive) {
            androidGlView.dispose()
        }
        if (isGlActive) {
            soundManager.dispose()
        }

        // The leak report is posted, so it runs after the teardown. It logs only with debug bitmap
        // leak checking on and no active users.
        checkBitmapLeaks()

        super.dispose()
    }

    fun initBannerAd() {
        val bannerAdBinder = BannerAdBinder(this)
        // Extra hiding for a held wake lock applies only when role is not 2 and the fragment
        // and activity are the main ones.
        if (role != 2) {
            if (fragment is MainFragment) {
                val activity = (fragment as MainFragment).requireActivity()
                if (activity is MainActivity) {
                    bannerAdBinder.setExtraHidden(activity.isAlarmWakeLockHeld())
                }
            }
        }
        bannerAdBinder.start()
        adController = bannerAdBinder
    }

    fun onHostLoaded() {
        if (YoWindow.logEnabled) {
            logMessage("YoWindow.onHostLoaded()")
        }
        hostLoaded = true
        hostLoadedEvent.fire()
    }

    override fun onResumeHook() {
        // Once the deadline has passed it is cleared, so the refresh check below can run again.
        if (splashDeadline != -1L && TimeUtil.now() > splashDeadline) {
            splashDeadline = -1
        }

        if (isGlActive) {
            refreshWeatherIfNeeded()
        }
    }

    fun confirmExit(callback: (Boolean) -> Unit) {
        App.mainThread().assertThread()

        // Both branches that check for unsaved changes answer through callback. The other path
        // answers true at once.
        if (!isGlActive ||
            !gameController.requestStop()
        ) {
            if (mode == YoWindow.Mode.EDIT_LANDSCAPE) {
                callback(editLandscapeController.onBackAction())
            } else {
                // The check runs on the GL thread. checkUnsavedChanges always posts its answer
                // back to the main thread.
                glThreadController.post { this.checkUnsavedChanges(this, callback) }
            }
        } else {
            callback(true)
        }
    }

    /**
     * The activity's configuration changed (MainActivity.configEvent): the banner re-reads the
     * orientation on nativeOpenEvent.
     */
    fun onMainActivityEvent() {
        nativeOpenEvent.fire()
    }

    abstract fun onActivityResultCode(code: Int)

    fun showSaveLandscapeDialog() {
        val builder = AlertDialog.Builder(fragment.requireContext())
        val title = LocalizedStrings.translate("Would you like to save the landscape?")
        val message = LocalizedStrings.translate("Keep the landscape even if YoWindow is uninstalled.")
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setNegativeButton(LocalizedStrings.translate("Skip"), null)
        builder.setPositiveButton(LocalizedStrings.translate("Save") + "...") { dialog: DialogInterface, id: Int ->
            saveLandscape(this, dialog, id)
        }
        val alert = builder.create()
        alert.show()
    }

    fun toggleControllerFlag() {
        glThreadController.post { doToggleControllerFlag(this) }
    }

    override fun onPopupRequested() {
        popupAdController?.requestShow()
    }

    abstract fun requestPermissions(permissions: Array<String>, callback: PermissionCallback)

    /**
     * Fires with each landscape organizer action that reaches the host (BackStackController empties
     * its stack on it).
     */
    @JvmField
    val landscapeOrganizerEvent = FunctionSignal<WindowBase2.ImageSource>()

    override fun onLandscapeOrganizerAction(imageSource: WindowBase2.ImageSource) {
        landscapeOrganizerEvent.fire(imageSource)
        val fragment = fragment as? MainFragment
        fragment?.let {
            if (imageSource == WindowBase2.ImageSource.CameraSource) {
                it.takePicture()
            } else if (imageSource == WindowBase2.ImageSource.GallerySource) {
                it.pickPhoto()
            }
        }
    }

    fun getActivity(): Activity = fragment.requireActivity()

    val androidGlView: AppView
        get() = glView as AppView

    /** The GL thread runs: the GL view is built and its renderer has its thread and stage (surface created). */
    fun isGlThreadReady(): Boolean = isGlActive && androidGlView.renderer.isReady

    /**
     * The GL view's current screen (OptionsObserver invalidates it when the options change).
     */
    val screenController: LandscapeScreen
        get() = glView.screen

    /**
     * What the GL view's screen asks of the host and the host's landscape panel: the main
     * screen's window gives them (MainScreenController); the preload hands them to the GL view.
     */
    open val controller: MainScreenCommands?
        get() = null

    /**
     * Hands the GL view, as the preload builds it, what its screen asks of the host: the main
     * screen's commands (the TV window gives its own).
     */
    open fun attachScreenCommands(view: GlScreenView) {
        val controller = controller ?: return
        view.controller = controller
        view.panelController = controller
    }

    /** The GL view's display mode, given to it when the preload builds it: 2 for the TV window. */
    open val displayMode: Int
        get() = 0

    private val presentation by lazy { PresentationController(this) }
    private val immersive by lazy { ImmersiveController(this) }

    fun presentationController(): PresentationController = presentation

    fun immersiveController(): ImmersiveController = immersive

    override fun createNativePopupAdController(): NativePopupAdController {
        return AndroidSimpleNativePopupAdController(fragment as MainFragment)
    }

    private fun scheduleGlPause(stub: AndroidWindow): Unit {
        if (stub.isDestroyed) return
        App.mainThread().post { stub.pauseGlView(stub) }
    }

    private fun pauseGlView(stub: AndroidWindow): Unit = stub.androidGlView.glSurfaceView.onPause()
    override fun createBugReportSender(): BugReportSender {
        return DeviceInfoProvider(this)
    }

    override fun onPreloadReady() {
        // Throws if no preload task was set. onSensorsHook is where one is assigned.
        val task = checkNotNull(preloadTask)
        // A missing UI atlas is only reported and loading continues. A missing landscape info
        // below throws.
        if (task.uiAtlasTask.uiAtlasTexture == null) {
            logSevere("uiAtlas is null")
            CrashReporter.recordException(IllegalStateException("uiAtlas is null"))
        }
        val landscape = task.landscape
        if (landscape.info == null) {
            throw IllegalStateException("landscape.info is null, landscape=${landscape}, landscape.isDisposed()=${landscape.isDisposed}, landscape.isInitialised()=${landscape.isInitialised()}")
        }
        val yoWindow = glView.window
        val windowLandscape = yoWindow.glView.screen.landscapeController
        windowLandscape.callback = { landscapeId, dialogShown -> handleLandscapeSelected(this, landscapeId, dialogShown) }
        windowLandscape.navigationCommands.setCallback { scheduleAlarmListOpen(this) }

        if (CoreConfig.promoVideoEnabled) {
            getVideoPromoController().start()
        }
    }

    fun fireReadyEvent() {
        readyEvent.fire()
    }

    override fun onLandscapeReadyHook() {
        if (glView.displayMode == 2) return
        if (!this::fragment.isInitialized) return
        if (fragment !is MainFragment) return

        val yoModel = YoModel
        val locationManager = yoModel.locationManager
        val landscapeManager = yoModel.landscapeManager
        val licenseManager = yoModel.licenseManager

        val landscapeId = landscapeManager.findLandscapeIdForLocationId(checkNotNull(locationManager.selectedId))
        // The random pseudo-id is skipped before resolving, so it never reaches the trial lookup.
        if (landscapeId == "#random") return
        val resolvedId = yoModel.landscapeManager.resolveLandscapeId(landscapeId)

        val info = LandscapeInfoCollection.getOrNull(resolvedId)
        if (info == null) {
            CrashReporter.setString("landscapeId", resolvedId)
            CrashReporter.recordException(IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped"))
            return
        }
        if (!licenseManager.isFree) return
        if (!info.isPremium) return
        if (info.isNative && licenseManager.allNativeLandscapesAllowed()) return
        if (DebugOptions.isLandscapesLockingDisabled) return
        // A counter of zero with a set stamp means the last-day guide has already been shown, so
        // it is not reopened on every landscape load.
        if (info.trialDaysCounter == 0 && !TimeUtil.isUnset(info.getTrialTimestamp())) return
        var trialDaysCounter = info.trialDaysCounter
        // A negative counter is reported and clamped to 0, which also makes the guide open below.
        if (trialDaysCounter < 0) {
            CrashReporter.recordException(IllegalStateException("trialDaysCounter is negative, fixed"))
            trialDaysCounter = 0
        }
        var notify = false
        val oldTimestamp = info.getTrialTimestamp()
        val now = App.nowMillis()
        if (!TimeUtil.isUnset(oldTimestamp)) {
            // 86400000 ms is 24 hours. The counter drops by at most one per call. For example,
            // counter 3 with a stamp 25 h old becomes 2 and is restamped to now. The guide is
            // shown then unless that was the last day or the trial is rewarded.
            if (now - oldTimestamp > 86400000L && trialDaysCounter > 0) {
                trialDaysCounter--
                info.trialDaysCounter = trialDaysCounter
                info.setTrialTimestamp(now)

                //if it is not the last time to display the message
                if (trialDaysCounter != 0 && !info.isRewardedTrial) notify = true
            }
        } else {
            notify = true
        }
        // A stamp in the future, such as after the clock was set back, is reset to now. Otherwise
        // now - oldTimestamp stays negative and the counter never drops.
        if (TimeUtil.isUnset(oldTimestamp) || oldTimestamp > now)
            info.setTrialTimestamp(now)

        info.trialDaysCounter = trialDaysCounter
        info.apply()
        // Reaching zero always opens the guide, even for a rewarded trial.
        if (trialDaysCounter == 0) notify = true
        // "?" is logged for a landscape without a manifest.
        val name = if (info.hasManifest) info.manifest.name else "?"
        logMessage(
            name + ", oldTimestamp=" + TimeUtil.format(oldTimestamp) + ", trialDaysCounter="
                    + info.trialDaysCounter + ", notify=" + notify
        )
        if (notify) {
            openLandscapeGuide(resolvedId, TimeUtil.isUnset(oldTimestamp))
        }
    }

    fun handleIntent(intent: Intent) {
        splashDeadline = -1
        if (IntentExtras.isFirebaseNotification(intent)) {
            // Five minutes: 5 * 60000 ms. Any other intent clears the deadline above, so only a
            // notification intent postpones the weather refresh.
            splashDeadline = TimeUtil.now() + 5 * 60000L
        }
    }

    fun isPsiDisplayTimeoutPassed(): Boolean {
        val now = TimeUtil.now()
        val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val psiDisplayTimestamp = AdsSettings.INSTANCE.psiDisplayTimestamp
        // An unset display stamp counts as the timeout having passed.
        return TimeUtil.isUnset(psiDisplayTimestamp) || now > psiDisplayTimestamp + timeoutSec * 1000L
    }

    fun getVideoPromoController(): PromoVideoController {
        if (videoPromoController == null) {
            videoPromoController = PromoVideoController(this)
        }
        return videoPromoController as PromoVideoController
    }

    private fun saveLandscape(window: AndroidWindow, dialog: DialogInterface, which: Int) {
        val wizardHost = (window.fragment as MainFragment).activityResultController
        val wizard = StoragePermissionWizard(window.fragment, wizardHost)
        wizard.resultEvent.addDynamicListener(window.wizardListener)
        wizard.start(DataTransferMode.SAVE_LANDSCAPE)
    }

    private fun checkBitmapLeaks() {
        App.mainThread().post { reportBitmapLeaks() }
    }

    private fun reportBitmapLeaks() {
        if (CoreConfig.debugBitmapLeaks && !HostApp.isActiveState && BitmapManager.hasBitmaps()) {
            logMessage(
                """
        BitmapManager...
        ${BitmapManager.describe()}
        """.trimIndent()
            )
            CrashReporter.setString("items", BitmapManager.describe())
            logSevere("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    private fun refreshLimitedDays() {
        val limitedDays = YoModel.licenseManager.getLimitedDaysCount()

        glThreadController.post { this.updateLimitedDays(this, limitedDays) }
    }

    /**
     * Must run on the GL thread
     */
    private fun updateLimitedDays(window: AndroidWindow, limitedDays: Int) {
        // The window may be destroyed before this queued call runs.
        if (window.isDestroyed) return
        window.sceneModel.limitedDays.value = limitedDays
    }

    private fun refreshForecastWeather() {
        val remoteConfig = YoModel.remoteConfig
        val timeoutMs = remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        // -1 disables the refresh on user entrance. An unset timestamp means there is no data yet,
        // and that is also skipped here.
        if (timeoutMs == -1L) return
        val forecastWeather = sceneModel.location.weatherLocation.forecast
        val millis = TimeUtil.now()
        val updateTimestamp = forecastWeather.updateTimestamp
        if (TimeUtil.isUnset(updateTimestamp)) {
            return
        }
        // Refresh only when the data age strictly exceeds the timeout. For example, a 600000 ms
        // timeout with 700000 ms age triggers a refresh.
        val outdated = timeoutMs < millis - updateTimestamp
        if (!outdated) return

        // if weather data is not outdated, do not load when updating on view becoming visible

        val task = forecastWeather.createLoadTask(false, 300000, false)
        task.start()
    }

    private fun refreshWeatherIfNeeded() {
        // While a notification deadline is set, neither current nor forecast weather is refreshed.
        if (splashDeadline != -1L) return
        // The scene model is made on the GL thread as it builds the scene; until then nothing is refreshed here.
        if (!isSceneModelCreated) return

        refreshCurrentWeather()
        refreshForecastWeather()
    }

    private fun refreshCurrentWeather() {
        val remoteConfig = YoModel.remoteConfig
        val timeoutMs = remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        // Same rules as the forecast: -1 disables the refresh, an unset time skips it, and the age
        // must strictly exceed the timeout.
        if (timeoutMs == -1L) return
        val currentWeather = sceneModel.location.weatherLocation.current
        val millis = TimeUtil.now()
        val updateTimestamp = currentWeather.updateTime
        if (TimeUtil.isUnset(updateTimestamp)) {
            return
        }
        val outdated = timeoutMs < millis - updateTimestamp
        if (!outdated) return

        // if weather data is not outdated, do not load when updating on view becoming visible

        val task = currentWeather.createWeatherTask(
            false, 300000, false
        )
        task.start()
    }

    private fun discardAllLocationDigests() {
        logMessage("YoWindow.discardDigestsForAllLocations()...")
        val map = LocationInfos.all()
        for (info in map) {
            val link = info.serverInfo
            logMessage("digest discarded: ${link.id}, ${link.name}")
            link.digest = null
        }
    }

    private fun startAlarmListActivity(window: AndroidWindow) {
        val intent = Intent(window.context0, AlarmListActivity::class.java)
        // If AlarmListActivity is already in the task, the activities above it are closed instead
        // of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        window.context0.startActivity(intent)
    }

    /**
     * The activity start is posted to the main thread.
     */
    private fun scheduleAlarmListOpen(window: AndroidWindow) { App.mainThread().post { startAlarmListActivity(window) }
    }

    private fun doToggleControllerFlag(window: AndroidWindow) { window.androidGlView.screen.setEggVisible(!window.androidGlView.screen.isEggVisible())
    }

    private fun handleLandscapeSelected(window: AndroidWindow, landscapeId: String, dialogShown: Boolean) {
        if (window.fragment is MainFragment) window.openLandscapeGuide(landscapeId, dialogShown)
    }

    private fun openLandscapeGuide(landscapeId: String, dialogShown: Boolean) {
        // Throws IllegalStateException for an unknown id. onLandscapeReadyHook checks the id
        // first, but handleLandscapeSelected does not.
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)?: error("Required value was null.")
        val guideController = guide as AndroidGuideController
        val trialGuide = LandscapeTrialGuide(guideController, landscapeInfo.id)
        trialGuide.dialogShown = dialogShown
        guideController.startGuide2(trialGuide)
    }

    private fun emptyAction() {
    }

    private fun handleLicenseChange(window: AndroidWindow): Unit {
        // The license listener may fire after the window is destroyed, so it stops there.
        if (window.isDestroyed) return
        window.refreshAfterLicenseChange()
    }

    private fun refreshAfterLicenseChange() {
        refreshLimitedDays()
        glThreadController.post {
            // Destruction is checked again because the task runs later on the GL thread.
            if (!isDestroyed) androidGlView.screen.invalidate()
        }
    }

    private fun invokeFalse(callback: (Boolean) -> Unit): Unit {
        callback.invoke(false)
    }

    private fun invokeTrue(callback: (Boolean) -> Unit): Unit {
        callback.invoke(true)
    }

    /**
     * While the user looks at another hour than now, back returns the window to live time and is
     * taken. The result is delivered on the main thread in both branches: true on the first, false
     * on the second.
     */
    private fun checkUnsavedChanges(window: AndroidWindow, callback: (Boolean) -> Unit): Unit {
        val controller = window.sceneModel.momentController
        if (!window.sceneModel.momentModel.clock.isLive()) {
            controller.goLive()
            App.mainThread().post { invokeTrue(callback) }
        } else {
            App.mainThread().post { invokeFalse(callback) }
        }
    }

    /**
     * Any wizard result, not only success, triggers the migration check.
     */
    class WizardListener : ObjectEventListener<StoragePermissionWizard.Result> {
        fun onWizardFinished(result: StoragePermissionWizard.Result) {
            logMessage("Wizard finished, result=${result.value}")
            val migrationNeeded = MoveLandscapesToPermittedStorageTask.isMigrationNeeded()
            if (migrationNeeded) {
                val migrationTask = MoveLandscapesToPermittedStorageTask()
                migrationTask.start()
            }
        }

        override fun onEvent(event: StoragePermissionWizard.Result) {
            onWizardFinished(event)
        }
    }
}

/**
 * The Android window's bug and support report: the device's maker, model and system version go
 * into the report body; the subject gets the window's orientation. It stands in this file while
 * the window is out of the build.
 */
class DeviceInfoProvider(private val window: AndroidWindow) : BugReportSender(window) {
    override fun getExtraInfo(): String {
        return "device: ${DeviceInfo.manufacturer} ${DeviceInfo.model}, sdk=${DeviceInfo.sdkVersion}, glActive=${window.isGlActive}"
    }

    override fun getDebugInfo(): String {
        return if (window.isInteractive) " portrait" else " landscape"
    }
}

/**
 * The Android window's preload: the GL view is an AppView over a GL surface put under the window's
 * other views in its container; a first start that knows no location asks the device for one.
 */
class PreloadTask(private val window: AndroidWindow) : WindowPreloadTask(window) {
    override fun createLandscapeView(landscapeId: String): GlScreenView {
        val surface = yo.app.gl.AppGlSurface(window)
        window.container.addView(surface, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val view = AppView(window, surface, landscapeId)
        view.displayMode = window.displayMode
        window.attachScreenCommands(view)
        return view
    }

    override fun createFallbackLocationTask(): Task2? = createLocationRequestTask()
}

/**
 * Presentation mode (CoreConfig.isPresentationMode): the window shows its landscape with no guide
 * started. Back ends the mode and the screen is drawn again. Called on the GL thread. It stands
 * in this file while the window is out of the build.
 */
class PresentationController(private val window: AndroidWindow) {
    fun onBack() {
        CoreConfig.isPresentationMode = false
        window.androidGlView.screen.invalidate()
    }
}

/**
 * Immersive mode (CoreConfig.isImmersiveMode): the system bars are hidden and back does not return
 * to live time. Back ends the mode; the host applies its system bars again on the main thread.
 * Called on the GL thread. It stands in this file while the window is out of the build.
 */
class ImmersiveController(private val window: AndroidWindow) {
    fun onBackPressed() {
        CoreConfig.isImmersiveMode = false
        App.mainThread().post {
            val fragment = window.fragment as? MainFragment
            if (fragment != null && fragment.isAdded) fragment.hideSystemUi()
        }
    }
}
