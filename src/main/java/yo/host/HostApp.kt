/*
 * Process-wide host singleton that boots the app in two stages and then relays system events.
 * attachApplication sets up analytics and crash reporting, fixes the build flavor, runs a NaN
 * sanity check and, if it passes, calls initializeApp to wire debug flags, service factories,
 * storage, locale lookup, options loading, the activity tracker, the screen receiver, alarm hooks
 * and the image loader. The heavier model stage is lazy: loadHostModel starts a single
 * HostLoadTask, and its finish callback onHostLoaded wires location, options listeners,
 * notification controllers, widgets and ads, so attachModel must run before that load finishes.
 * readinessProvider and loadModelThen defer work until that load is done. Afterwards a usage
 * counter, the screen receiver and onConfigurationChanged turn Android callbacks into the
 * UnitSignal events that other code listens to.
 */
package yo.host

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Deferred
import rs.core.Action
import rs.core.App
import rs.core.MpContext
import rs.core.CoreConfig
import rs.core.CoreRuntime
import rs.core.MpLogger
import rs.core.Scheduler
import rs.core.logInfo
import rs.core.severe
import rs.core.android.AndroidUtil
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.locale.LocaleJsonLoader
import rs.core.locale.LocaleManager
import rs.core.locale.LocaleResourceTask
import rs.core.locale.LocalizedStrings
import rs.core.net.NetTask
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.service.EventTracker
import rs.core.service.MetricsSink
import rs.core.system.DeviceInfo
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.core.util.ThreadChecks
import rs.core.util.Values
import rs.lib.AppLog
import rs.lib.DeviceProfile
import rs.lib.RsSystemContext
import rs.lib.android.bitmap.BitmapLoadTask
import rs.lib.android.util.ConfigUtil
import rs.lib.appupdate.AppUpdateManager2
import rs.lib.signin.SignInProvider as YoSignIn
import yo.activity.MainActivity
import yo.activity.ShareController
import yo.activity.MainFragment
import yo.alarm.AlarmController
import yo.alarm.lib.AlarmLog
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.alarm.lib.AlarmUi
import yo.alarm.lib.provider.AlarmProviderContract
import yo.app.R
import yo.app.screenshot.ScreenshotRegistry
import yo.app.view.ads.AppOpenAdOwner
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.Tier
import yo.core.location.GeoLocationMonitor
import yo.core.location.weather.WeatherUpdater
import yo.core.options.GeneralOptions
import yo.core.options.DebugOptions2
import yo.core.options.OptionsLoadTask
import yo.core.options.PrefsStore
import yo.core.server.DomainCheckTask
import yo.core.weather.WeatherManager
import yo.host.ad.AdProviderFactory
import yo.host.controller.LocationSwitchController
import yo.host.debug.DebugTools
import yo.host.model.HostLoadTask
import yo.host.model.LocationSyncManager
import yo.host.model.options.HostOptions
import yo.host.model.options.HostOptions2
import yo.host.service.OngoingNotificationManager
import yo.host.service.OngoingNotificationService
import yo.host.worker.WeatherDownloadWorksController
import yo.lib.AppServices
import yo.lib.SignInProvider
import yo.lib.TaskFactory
import yo.lib.ad.ConsentFactoryProvider
import yo.lib.configuration.OrientationConfiguration
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.ad.AndroidInterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.ad.AndroidRewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.window.WindowLog
import yo.lib.permission.ContextPermissionDelegate
import yo.notification.LandscapeNotificationController
import yo.notification.alert.AlertNotificationController
import yo.notification.ongoing.OngoingNotificationController
import yo.notification.rain.RainNotificationController
import yo.notification.rain.RainWeatherUpdateWorker
import yo.notification.temperatureleap.TemperatureLeapNotificationController
import yo.os.resources.AppIcons
import yo.skyeraser.mp.util.SkyEraserDebug
import yo.ui.LayoutLog
import yo.ui.UiLog
import yo.wallpaper.WallpaperController
import yo.widget.WidgetHost

object HostApp {
    /**
     * Only suspend() and resume() change this flag; other code reads it through isSuspended.
     */
    private var suspended = false
    /**
     * Written only by releaseUsage when it is called with isPaused true; it stays 0 until then.
     */
    private var lastStopTime = 0L
    /**
     * Assigned in onHostLoaded, so getWidgetSelectionController throws
     * UninitializedPropertyAccessException if it is called before the model has loaded.
     */
    private lateinit var widgetSelectionController: LocationSwitchController
    /**
     * Last seen Configuration.uiMode. onConfigurationChanged reads its night bits and replaces it
     * only when night mode actually flips.
     */
    private var uiMode = 0
    /**
     * Last seen Configuration.orientation. Listeners are notified only when a new configuration
     * differs from this value.
     */
    private var orientation = 0
    private var notificationController: LandscapeNotificationController? = null
    /**
     * When true, attachApplication starts method tracing and the end of initializeApp stops it.
     * traceLoad does the same around onHostLoaded.
     */
    private val traceStartup = false
    private val traceLoad = false
    /**
     * Assigned in onHostLoaded whether or not the controller is started, so it is set on TV
     * devices too.
     */
    lateinit var temperatureLeapNotificationController: TemperatureLeapNotificationController
    lateinit var rainNotificationController: RainNotificationController
    private var alertController: AlertNotificationController? = null
    /**
     * Created on the first options-save finish and then reused for every later save.
     */
    private var refreshTimer: RsTimer? = null
    private lateinit var alarmController: AlarmController
    /**
     * Stays null when notifications are disabled for the build, so callers must null-check it.
     */
    var ongoingNotificationController: OngoingNotificationController? = null
        private set
    var ongoingService: OngoingNotificationManager? = null
        private set

    private var updateController: RadarShortcut? = null

    @JvmField
    var pendingFlag = false

    /**
     * Set when the main screen asks for background location on behalf of the ongoing notification.
     */
    @JvmField
    var ongoingNotificationLocationRequested = false
    /**
     * Set in attachApplication and used only to log how long initializeApp took.
     */
    private var startTimeMillis = 0L
    /**
     * Set to this object in attachApplication; getOurInstance throws until that has happened.
     */
    private var ourInstance: HostApp? = null
    private lateinit var application: YoWindowApplication
    /**
     * Must be supplied through attachModel before the load finishes, because onHostLoaded and
     * optionsChangedListener read model.locationManager.
     */
    lateinit var model: LocationSyncManager
    /**
     * Null until loadHostModel first runs. After that it always holds the same task, and
     * isModelLoaded reads its finished state.
     */
    private var hostLoadTask: HostLoadTask? = null
    /**
     * Assigned in onHostLoaded and compared in optionsChangedListener, so the geolocation service
     * is rebuilt only when the chosen id really changes.
     */
    private lateinit var geoLocationServiceId: String
    private lateinit var weatherDownloadWorksController: WeatherDownloadWorksController
    var activityLifecycleCallbacks: ActivityStateTracker? = null
        private set
    lateinit var applicationBackgroundMonitor: BackgroundDownloadController
    private var startupController: BackgroundRequestLog? = null
    lateinit var filesPurgeController: FilesPurgeController
        private set
    private var screenOn = false
    /**
     * Number of outstanding acquireUsage calls not yet released. Only its 0 to 1 and 1 to 0
     * transitions fire activeStateChangedEvent.
     */
    private var activeUsageCount = 0
    private var initEvent = UnitSignal()
    var activeStateChangedEvent = UnitSignal()
        private set

    @JvmField
    var screenOnEvent: UnitSignal = UnitSignal()

    @JvmField
    var screenOffEvent: UnitSignal = UnitSignal()

    /**
     * Dispatches when day/night mode is changed at application level.
     */
    @JvmField
    var nightModeChangedEvent = UnitSignal()
    /**
     * A set, so adding the same listener twice registers it once. HashSet iteration gives no fixed
     * notification order.
     */
    private val orientationListeners: MutableSet<OrientationListener> = HashSet()
    lateinit var crashlytics: MetricsSink
    /**
     * Keeps screenOn in step with the display and fires screenOnEvent or screenOffEvent only when
     * that state actually changes. Repeated broadcasts therefore produce no duplicate events.
     */
    private val screenStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (Intent.ACTION_SCREEN_ON == action) {
                // On SCREEN_ON the real screen state is queried instead of trusting the action, so
                // if the query reports the screen off, screenOffEvent fires rather than
                // screenOnEvent.
                val isOn = AndroidUtil.isScreenOn(context)
                if (screenOn != isOn) {
                    screenOn = isOn
                    if (isOn) {
                        screenOnEvent.fire()
                    } else {
                        screenOffEvent.fire()
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF == action) {
                // SCREEN_OFF is not re-queried. Because of the guard, a second off broadcast in a
                // row fires nothing.
                if (screenOn) {
                    screenOn = false
                    screenOffEvent.fire()
                }
            }
        }
    }
    lateinit var analytics: EventTracker
    var startupError: Exception? = null
        private set
    private var appAttached = false

    /**
     * Reading this before attachApplication throws, because application is lateinit.
     */
    val appContext: Context get() = application

    /**
     * Created on first access with the attached application. onHostLoaded starts it, and a
     * night-mode change calls refreshAll on it.
     */
    val widgetController: WidgetHost by lazy { WidgetHost(application) }
    private val appOpenAdOwner by lazy {
        AppOpenAdOwner()
    }

    @JvmField
    var hostServices = ServiceProvider()
    private var externalAdFactory = AdProviderFactory()

    // Switches the geolocation service when the selected one changes in options
    private val optionsChangedListener: ObjectEventListener<Any?> =
        object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    ongoingService?.onOptionsUpdated()
                }
                // A debug override of the location service wins; otherwise the monitor's provider
                // name is used.
                val serviceId = DebugOptions2.locationServiceId ?: GeoLocationMonitor.getProviderName()
                // The geolocation service is rebuilt and installed only when the id differs from
                // the current one, so validations that leave the id unchanged keep the existing
                // service.
                if (geoLocationServiceId != serviceId) {
                    geoLocationServiceId = serviceId
                    val locationManager = model.locationManager
                    locationManager.geoLocationMonitor.setLocationService(
                        hostServices.createGeolocationService(application, geoLocationServiceId))
                }
            }
        }

    // Restarts the files purge timer after each options save
    private val onSaveFinishedAction: () -> Unit = {
        var t = refreshTimer
        if (t == null) {
            // Built once, on the first save finish. Its tick listener is added only here, so later
            // saves reuse the same listener and no duplicates pile up.
            t = RsTimer(20000L, 1)
            refreshTimer = t
            t.tickEvent.addListener(object : ObjectEventListener<RsTimer> {
                override fun onEvent(value: RsTimer) {
                    filesPurgeController.onPurgeTime()
                }
            })
        }
        t.cancel()
        t.start()
    }

    /**
     * isActive reports whether the host load task has finished. post goes through loadModelThen,
     * so posting may start the load, and the action runs immediately if the load is already
     * finished.
     */
    @JvmField
    var readinessProvider: Scheduler = object : Scheduler() {
        override fun isActive(): Boolean = isModelLoaded()

        override fun post(onReady: Action) {
            loadModelThen(onReady)
        }
    }

    /**
     * If the language code derived from the locale is not in the supported list, "en" is used
     * instead. The chosen locale is applied as both default and current only inside the loader's
     * finish callback, so strings switch after loading rather than at call time.
     */
    private fun setLocale(locale: String) {
        val lang = LocalizedStrings.toLanguageCode(locale)
        val includeLocales = arrayOf(*LocalizedStrings.getSupportedLocales())
        val connected = includeLocales
            .indexOf(lang) != -1
        val myTargetLocale = if (connected) locale else "en"
        val task = LocaleJsonLoader(null)
        task.onFinishCallbackFun = { _: TaskEvent ->
            LocalizedStrings.setDefaultLocale(myTargetLocale)
            LocalizedStrings.setCurrentLocale(myTargetLocale)
        }
        task.start()
    }

    /**
     * Does nothing in builds without billing. Because consentController is assigned near the end
     * of this method, any later call returns at that check, so the networks and owners are created
     * only once.
     */
    private fun initAdvertising() {
        if (!AppBuild.hasBilling()) {
            return
        }
        logInfo("initAdvertising()")
        val ad = YoModel.ad
        if (ad.consentController != null) {
            return
        }
        ad.myTargetAdvertising = externalAdFactory.createAdvertising("myTarget")
        ad.yandexAdvertising = externalAdFactory.createAdvertising("yandex")
        YoAdvertisingAccess.INSTANCE.setPrimaryAdvertising(externalAdFactory.createPrimaryAdvertising())
        // The primary network is installed first as the default. It is replaced below only when
        // the ad model decides to use the regional network.
        YoAdvertisingAccess.setAdvertising(YoAdvertisingAccess.INSTANCE.getPrimaryAdvertising())
        ad.initToUseRussianNetwork()
        if (ad.toUseRussianNetwork) {
            // checkNotNull throws IllegalStateException if the factory returned no advertising for
            // "yandex".
            val yandexAdvertising = checkNotNull(ad.yandexAdvertising)
            YoAdvertisingAccess.setAdvertising(yandexAdvertising)
        }
        val consentFactory = ConsentFactoryProvider.get()
        ad.consentController = consentFactory.createConsentController(CoreRuntime.getContext())
        ad.rewardedVideoOwner = AndroidRewardedVideoOwner("ca-app-pub-0000000000000000/0000000001")
        ad.interstitialOwner = AndroidInterstitialOwner("ca-app-pub-0000000000000000/0000000002")
        ad.nativeSplashOwner = NativeSplashAdOwner(
            MpContext(CoreRuntime.getContext()),
            "ca-app-pub-0000000000000000/0000000003"
        )
    }

    /**
     * initializeApp calls this only in full debug mode, where it also turns on location and marks
     * weather updates as coming from the notification.
     */
    private fun enableOngoingNotification() {
        WeatherManager.setUpdateSource("notification")
        OngoingNotificationService.debugEnabled = true
        GeoLocationMonitor.setLocationEnabled(true)
    }

    /**
     * Called only when debugMode is false. Verbose and detailed logging are switched off, but
     * logDebug is still set to true at the end, and under profiling the log level is set to 2.
     */
    private fun configureReleaseFlags() {
        CoreConfig.verboseMode = false
        AppLog.logDetailed = false
        AppLog.logWarnings = false
        YoRemoteConfig.DEBUG_NO_CACHE = false
        if (CoreConfig.profiling) {
            CoreConfig.logLevel = 2
        }
        AppLog.logDebug = true
    }

    @JvmStatic
    fun getOurInstance(): HostApp {
        return ourInstance ?: throw IllegalStateException("ourInstance is null")
    }

    /**
     * Every call first installs the file-based repository and then swaps in the SAF repository
     * when landscape storage is initialized. It runs once after options finish loading and again
     * on each major storage change, so the choice follows storage changes.
     */
    private fun initLandscapeRepository() {
        val model = YoModel
        model.landscapeManager.diskRepo = LandscapeFileRepository()
        val storageKind = if (YoStorage.landscapeStorage.isInitialized()) {
            model.landscapeManager.diskRepo = LandscapeSafRepository()
            "SAF"
        } else "FILES"
        logInfo("AuthorLandscape", "landscape disk repo set to $storageKind")
    }

    /**
     * Reads orientation and uiMode from resources, derives debug flags, and installs factories and
     * providers into AppServices, NetTask, StorageHolder and LocaleManager. It then configures
     * options loading, notification managers, the screen receiver and alarm hooks, and finally
     * builds the image loader. Missing resources are reported as status text or recorded
     * exceptions instead of stopping startup.
     */
    private fun initializeApp() {
        // 1 equals Configuration.ORIENTATION_PORTRAIT. It stays the value when resources or the
        // configuration are unavailable.
        orientation = 1
        val r = application.resources
        if (r != null) {
            val conf = r.configuration
            if (conf != null) {
                orientation = r.configuration.orientation
                uiMode = r.configuration.uiMode

            } else {
                // A null configuration is recorded but not thrown, so startup continues with the
                // portrait default and uiMode left at 0.
                CrashReporter.recordException(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } else {
            CrashReporter.recordException(IllegalStateException("myApplication.getResources() is null"))
        }

        // configureFlavor runs earlier and sets Version.RELEASE to true and a store type that is
        // neither BETA nor FIREBASE. With those values both debugMode and fullDebugMode come out
        // false, so configureReleaseFlags runs below.
        CoreConfig.debugMode = !Version.RELEASE
        CoreConfig.fullDebugMode = AppBuild.storeType == StoreType.BETA || AppBuild.storeType == StoreType.FIREBASE || !Version.RELEASE
        MainFragment.debugEnabled = true
        UiLog.logEnabled = false
        LayoutLog.logEnabled = false
        WindowLog.logEnabled = CoreConfig.testMode
        WallpaperController.debug = true
        AlarmLog.enabled = true
        // SkyEraserDebug.verbose is assigned again further down from debugMode or testMode, and
        // that later value is the one that remains.
        SkyEraserDebug.verbose = true
        if (!CoreConfig.debugMode) {
            configureReleaseFlags()
        }
        if (CoreConfig.fullDebugMode) {
            MpLogger.logToString = true
        }
        // Sign-in requests from any activity are routed to the comments service that hostServices
        // creates.
        AppServices.signInClientAccess = object : SignInProvider() {
            override fun createSignIn(activity: Activity): YoSignIn {
                return hostServices.createCommentsService(activity)
            }
        }
        AppServices.dynamicLinks = object : TaskFactory() {
            override fun createTask(landscapeId: String): Deferred<Any?> {
                return ShareController.fetchShortLinkAsync(landscapeId)
            }
        }
        AppServices.fileProviderAuthority = "yo.free.fileprovider"
        if (CoreConfig.fullDebugMode) {
            logInfo("Host", "init: using scoped storage " + StorageHolder.isSafAvailable())
        }
        // From here on, every NetTask created through the factory, whatever its name, is a
        // DomainCheckTask.
        NetTask.factory = object : NetTask.Factory() {
            override fun create(name: String): NetTask {
                return DomainCheckTask(name)
            }
        }

        YoStorage.landscapeStorageAccess = LandscapeStorage()
        StorageHolder.defaultPolicy = OrientationConfiguration(application)
        StorageHolder.permissions = ContextPermissionDelegate(application)
        StorageHolder.storageAccess = YoStorage.landscapeStorage

        WeatherUpdater.debug = false
        GeoLocationMonitor.debugLogging = false
        SkyEraserDebug.verbose = CoreConfig.debugMode || CoreConfig.testMode
        if (CoreConfig.fullDebugMode) {
            enableOngoingNotification()
        }
        OngoingNotificationService.debugEnabled = true
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644
        // Locale resources resolve as follows: English always maps to R.raw.locale_en, and any
        // other language is looked up by its code in ScreenshotRegistry entries. The cast yields
        // null when the code has no entry and throws if the entry is not an Int.
        LocaleManager.setProvider(object : LocaleResourceTask.ResourceIdProvider() {
            override fun resourceIdFor(locale: String): Int? {
                val lang = LocalizedStrings.toLanguageCode(locale)
                return if ("en" == lang) {
                    R.raw.locale_en
                } else ScreenshotRegistry.INSTANCE.entries[lang] as Int?
            }

            override fun defaultResourceId(): Int {
                return R.raw.locale
            }
        })
        val options = HostOptions()
        AppBuild.setOptions(options)
        val loadTask = OptionsMigrations()
        // once() means this block reacts only to the first completion of the options load.
        loadTask.onFinishSignal.once {
            // The first start (no options read, no version code recorded yet) records the installed
            // version once; migrations and guides compare against it.
            if (loadTask.json == null && PrefsStore.getLastVersionCode() == -1) {
                GeneralOptions.installVersionCode = DeviceInfo.getVersionCodeString()
            }
            // The landscape repository is chosen only after options have loaded.
            initLandscapeRepository()
        }
        options.loadTask = loadTask
        LandscapeStorageNotifier.INSTANCE.getOnMajorChange().subscribe {
            initLandscapeRepository()
        }
        // Both memory figures use integer division by 1024*1024. For example, a maxMemory of
        // 268435456 bytes is logged as 256MB.
        val hostInfo = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER +
                ", model=" + Build.MODEL +
                ", Android: " + Build.VERSION.SDK_INT +
                ", total memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB" +
                ", memory consumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB" +
                ", flavor: freeSamsung"
        if (!CoreConfig.testMode) {
            logInfo(hostInfo + ", arch: " + System.getProperty("os.arch"))
        }

        AppServices.mapFactory = hostServices.createMapFactory()

        val remoteConfigService = hostServices.createRemoteConfigService()
        val remoteConfig = YoRemoteConfig(remoteConfigService)
        YoModel.remoteConfig = remoteConfig

        // Registered for the whole process and also exposed as activityLifecycleCallbacks.
        val tracker = ActivityStateTracker()
        activityLifecycleCallbacks = tracker
        application.registerActivityLifecycleCallbacks(tracker)
        // When notifications are disabled, ongoingService stays null, and the later ?. calls on it
        // are skipped.
        if (AppBuild.isNotificationsEnabled()) {
            ongoingNotificationController = OngoingNotificationController()
            val m1 = OngoingNotificationManager()
            AppServices.notifications = m1
            ongoingService = m1
        }

        val u = BackgroundDownloadController()
        u.subscribe()
        applicationBackgroundMonitor = u

        val myAppContext = application.applicationContext
        // The actual screen state is read before the receiver is registered, so the first
        // broadcast is compared against the real state and not against the false default.
        screenOn = AndroidUtil.isScreenOn(myAppContext)
        if (DeviceInfo.screenReceiverEnabled) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_SCREEN_ON)
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
            ContextCompat.registerReceiver(
                application, screenStateReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED
            )
        }
        AlarmService.debug = CoreConfig.debugMode
        AlarmStateManager.debug = CoreConfig.debugMode
        // Alarm state events are forwarded to analytics. The label parameter is added only when it
        // is non-null, and action is always sent.
        AlarmStateManager.eventCallback = { category, action, label ->
            val params = HashMap<String, String>()
            params["action"] = action
            label?.let { params["label"] = it }
            Analytics.sendEvent(category, params)
        }
        AlarmUi.setMainActivityClass(MainActivity::class.java)
        AlarmProviderContract.setAuthority("yo.free.deskclock.provider")
        if (traceStartup) {
            Debug.stopMethodTracing()
        }
        // A missing resource is stored as RsSystemContext.statusMessage. onHostLoaded later uses
        // that message to decide between throwing on a load error and returning quietly, and the
        // readiness action skips its startup work when it is set.
        val failedToLoadResource = findMissingResource()
        if (failedToLoadResource != null) {
            RsSystemContext.statusMessage = failedToLoadResource
            logInfo("Host", "init: failedToLoadResources!")
        }
        val picassoBuilder = Picasso.Builder(application)

        val picasso: Picasso
        // If building the image loader throws either of the caught errors, the exception is
        // recorded and no singleton instance is set here.
        try {
            picasso = picassoBuilder.build()
            Picasso.setSingletonInstance(picasso)
        } catch (e: ExceptionInInitializerError) {
            CrashReporter.recordException(e)
        } catch (e: NullPointerException) {
            CrashReporter.recordException(e)
        }

        // Elapsed time is measured from startTimeMillis, which attachApplication sets just before
        // method tracing and the NaN check.
        logInfo("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis))
    }

    /**
     * Return null if all resources are loaded.
     * Otherwise return missing resource name.
     */
    private fun findMissingResource(): String? {
        try {
            val drawable = ContextCompat.getDrawable(application, R.drawable.ic_settings_grey600_24dp)
            if (drawable == null) return "settings"
        } catch (e: Exception) {
            return "settings"
        }
        try {
            val drawable = ContextCompat.getDrawable(application, AppIcons.appIcon)
            if (drawable == null) return "ic_yowindow"
        } catch (e: Exception) {
            return "ic_yowindow"
        }
        try {
            val drawable = ContextCompat.getDrawable(application, AppIcons.weatherIcon)
            if (drawable == null) return "weatherIcon"
        } catch (e: Exception) {
            return "weatherIcon"
        }
        try {
            val drawable = ContextCompat.getDrawable(application, R.drawable.t0)
            if (drawable == null) return "temperatureIcon"
        } catch (e: Exception) {
            return "temperatureIcon"
        }
        val id = appContext.resources.getIdentifier("xhdpi_ui_bin", "raw", appContext.packageName)
        if (id == 0) {
            return "uiAtlas"
        }

        return null
    }

    private fun initTestMode() {
        prepareTestModel()
    }

    @Suppress("UNUSED_VARIABLE")
    private fun prepareTestModel() {
        val model = YoModel
    }

    /**
     * Returns an exception only if Float.NaN is not detected as NaN. attachApplication stores the
     * result as startupError and skips initializeApp when it is non-null.
     */
    private fun runNanTest(): Exception? {
        val nan = Float.NaN
        val isNan = java.lang.Float.isNaN(nan)
        if (!isNan) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    /**
     * Always returns null, so callers must handle having no update manager.
     */
    fun getAppUpdateManager(): AppUpdateManager2.Callback2? {
        return null
    }

    /**
     * Returns the time when the last usage was released in paused state.
     */
    fun getLastStopTime(): Long {
        return lastStopTime
    }

    fun getWeatherDownloadWorksController(): WeatherDownloadWorksController {
        return weatherDownloadWorksController
    }

    fun getWidgetSelectionController(): LocationSwitchController {
        return widgetSelectionController
    }

    /**
     * Must be called before the host load finishes, because onHostLoaded dereferences the model.
     */
    fun attachModel(model: LocationSyncManager) {
        logInfo("Host.init(), model=$model")
        HostApp.model = model
        logInfo("Host.init(), myModel=" + HostApp.model + ", this=" + this)
    }

    /**
     * Order matters here: analytics and crash reporting are attached first so later failures can
     * be recorded, and configureFlavor runs before initializeApp because the flags it sets drive
     * the debug settings there. When the NaN check fails, initializeApp never runs and
     * startupError holds the reason.
     */
    fun attachApplication(application: YoWindowApplication) {
        appAttached = true
        ourInstance = this
        this.application = application
        CoreConfig.testMode = false
        analytics = hostServices.createAnalyticsService()
        Analytics.attach(analytics)
        crashlytics = hostServices.createCrashlyticsService()

        CrashReporter.init(crashlytics)
        RsSystemContext.initialize(application)
        configureFlavor()
        startTimeMillis = System.currentTimeMillis()
        if (traceStartup) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 1024 * 1024 * 80)
        }
        startupError = runNanTest()
        if (startupError == null) {
            initializeApp()
        }
    }

    fun isAppAttached(): Boolean {
        return appAttached
    }

    /**
     * False both before loadHostModel has been called and while the task is still running.
     */
    fun isModelLoaded(): Boolean {
        val q = hostLoadTask
        return q != null && q.isFinished
    }

    /**
     * Returns true if there is at least one active usage.
     */
    val isActiveState: Boolean
        get() = activeUsageCount != 0

    val isSuspended: Boolean
        get() = suspended

    /**
     * Handles three independent changes. A locale that differs from the default reloads strings,
     * an orientation change notifies listeners with true for portrait, and a night-mode flip
     * refreshes widgets and fires nightModeChangedEvent.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        logInfo("Host", "onConfigurationChanged")
        val l = newConfig.locale
        val locale = LocalizedStrings.buildLocaleTag(l.language, l.country)
        if (LocalizedStrings.getDefaultLocaleValue() != locale) {
            setLocale(locale)
        }
        if (newConfig.orientation != orientation) {
            this.orientation = newConfig.orientation
            for (listener in orientationListeners) {
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            }
        }
        // 0x30 is the night-mode mask of uiMode and 0x20 its night value. For example, a stored
        // uiMode of 0x21 masks to 0x20, which is night, while 0x11 masks to 0x10, which is not
        // night.
        val wasNightMode = (uiMode.and(0x30)) == 0x20
        if (wasNightMode != ConfigUtil.isNightMode(newConfig)) {
            logInfo("Host", "nightModeChanged: ${!wasNightMode}")
            // uiMode is replaced only on a night-mode flip, so other uiMode changes never trigger
            // a refresh.
            uiMode = newConfig.uiMode
            widgetController.refreshAll()
            nightModeChangedEvent.fire()
        }
    }

    fun removeOrientationListener(listener: OrientationListener) {
        orientationListeners.remove(listener)
    }

    /**
     * Starts at most one HostLoadTask per process. Later calls return that same task whether it is
     * running, finished or failed, and its finish callback routes to onHostLoaded.
     */
    fun loadHostModel(): HostLoadTask {
        var q = hostLoadTask
        if (q == null) {
            q = HostLoadTask()
            q.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    onHostLoaded(event.task)
                }
            }

            hostLoadTask = q
            q.start()
        }
        return q
    }

    /**
     * Must run on the main thread. onReady runs synchronously if the load is already finished, and
     * otherwise runs once when the task signals finish.
     */
    fun loadModelThen(onReady: Action): HostLoadTask {
        ThreadChecks.assertMainThread()
        val q = loadHostModel()
        if (q.isFinished) {
            onReady.run()
        } else {
            q.onFinishSignal.once {
                onReady.run()
            }
        }
        return q
    }

    /**
     * On a load error it throws only if no missing-resource message is set; otherwise it returns
     * quietly and leaves every later controller uninitialized. On success it wires the rest of the
     * app in order: locale options, version tracking, location, notifications, widgets, deferred
     * workers and finally ads.
     */
    private fun onHostLoaded(event: Task2) {
        if ((event as HostLoadTask).error != null) {
            if (RsSystemContext.statusMessage == null) {
                throw IllegalStateException("${event.error}")
            }
            return
        }
        logInfo("Host.onLoad(), launchCount=${PrefsStore.getLaunchCount()}, this=$this")
        ThreadChecks.assertMainThread()
        if (traceLoad) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 1024 * 1024 * 80)
        }
        val t = System.currentTimeMillis()
        TimeUtil.setGmtCorrection(GeneralOptions.gmtCorrectionMinutes)

        val versionCode = DeviceInfo.getVersionCode()
        val lastVersionCode = PrefsStore.getLastVersionCode()

        // The new version code is recorded only when it is known and changed. For example, going
        // from 700 to 710 stores 710 and resets the remote config download timestamp. A first run
        // with a stored -1 only stores the code and resets nothing.
        if (versionCode != -1L && versionCode != lastVersionCode.toLong()) {
            PrefsStore.setLastVersionCode(versionCode.toInt())
            if (lastVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp()
            }
        }
        if (CoreConfig.debugMode) {
            DebugTools.init(application)
        }

        // The messaging token is fetched only in debug mode and for store types other than the
        // excluded one.
        if (CoreConfig.debugMode && AppBuild.storeType != StoreType.HUAWEI) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task -> onFirebaseTokenReceived(task) }
        }

        // A failure reading the subscription state is recorded and does not stop loading.
        try {
            Analytics.setUserProperty("subscription_powered", Values.booleanToString(YoModel.licenseManager.isSubscriptionPowered()))
        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }

        val isNativeCrashDevice = false
        logInfo("isNativeCrashDevice=" + isNativeCrashDevice)
        BitmapLoadTask.usePixiDecoder = true

        LandscapeInfoCollection.get("com.yowindow.station").getManifest().coverId = "station_promo_512"
        LandscapeInfoCollection.get("com.yowindow.ocean").getManifest().coverId = "ocean_promo_512"

        val startupController = BackgroundRequestLog()

        startupController.subscribe()
        HostApp.startupController = startupController

        val locationManager = model.locationManager

        // Created before the save watcher starts, because the purge timer's tick calls
        // filesPurgeController.onPurgeTime on this lateinit field.
        filesPurgeController = FilesPurgeController()
        val options = YoModel.options
        options.validateSignal.addListener(optionsChangedListener)
        YoModel.saveWatcher.onOptionsSaveFinish.subscribe(onSaveFinishedAction)
        YoModel.saveWatcher.start()
        geoLocationServiceId = DebugOptions2.locationServiceId ?: GeoLocationMonitor.getProviderName()
        val geoService = hostServices.createGeolocationService(
            application, geoLocationServiceId
        )
        locationManager.geoLocationMonitor.setLocationService(geoService)
        locationManager.geoLocationMonitor.acquireMonitoring()

        // Reported as displayed only when the ongoing notification is shown, temperature in the
        // status bar is enabled, and the system allows notifications for the app.
        val notificationsEnabled = HostOptions2.isShowOngoing && HostOptions2.temperatureInStatusBar.isEnabled &&
                NotificationManagerCompat.from(RsSystemContext.requireInstance().appContext).areNotificationsEnabled()
        val params = HashMap<String, String>()
        params["displayed"] = Values.booleanToString(notificationsEnabled)
        Analytics.sendEvent("temperature_notification", params)

        // The home location is selected before YoModel.start and the weather request update run.
        locationManager.selectLocation("#home", true)
        weatherDownloadWorksController = WeatherDownloadWorksController()

        YoModel.start()
        WeatherManager.updateRequestState()
        if (AppBuild.hasBilling()) {
            YoModel.licenseManager.billingModel = YoModel.billingModel
        }
        model.purgeUnusedLocations()

        if (CoreConfig.testMode) initTestMode()
        widgetSelectionController = LocationSwitchController()
        widgetController.start()
        RadarShortcut().also {
            it.showRadarShortcut()
            updateController = it
        }

        // Always constructed and stored, but started only on non-TV devices whose build has
        // notifications enabled.
        val c1 = LandscapeNotificationController(application)
        if (!DeviceProfile.isTelevision && AppBuild.isNotificationsEnabled()) {
            c1.start()
        }
        notificationController = c1

        alarmController = AlarmController()

        val rainNotificationController = RainNotificationController(application)
        // On TV the rain worker is cancelled instead of started; the controller is stored either
        // way.
        if (DeviceProfile.isTelevision) {
            RainWeatherUpdateWorker.cancel(application)
        } else {
            rainNotificationController.start()
        }
        this.rainNotificationController = rainNotificationController

        val temperatureLeapNotificationController = TemperatureLeapNotificationController(application)
        if (DeviceProfile.isTelevision) {
            // On TV the unique work named "temperature_change_check" is cancelled instead of
            // starting the controller.
            WorkManager.getInstance(application).cancelUniqueWork("temperature_change_check")
        } else {
            temperatureLeapNotificationController.start()
        }
        this.temperatureLeapNotificationController = temperatureLeapNotificationController


        val alertController = AlertNotificationController()
        if (!DeviceInfo.isTv && AppBuild.isNotificationsEnabled()) {
            alertController.start()
        }
        this.alertController = alertController

        // Because post goes through loadModelThen, this runs either immediately or on the load
        // task's finish signal, and in both cases it runs after loading.
        readinessProvider.post {
            // Skipped when resources failed to load
            if (RsSystemContext.statusMessage == null) {
                ongoingService?.onHostStart2()
                getWeatherDownloadWorksController().start()
            }
        }
        if (traceLoad) {
            Debug.stopMethodTracing()
        }
        // Advertising is set up last, and only in builds with billing.
        initAdvertising()

    }

    /**
     * A failed token request is reported as severe except in test builds. A successful one is only
     * logged.
     */
    private fun onFirebaseTokenReceived(task: Task<String>) {
        if (!task.isSuccessful()) {
            if (!AndroidUtil.isTestBuild()) {
                severe("Firebase.getInstanceId failed")
            }
            return
        }
        val token = task.result

        logInfo("Firebase token: $token")
    }

    /**
     * Each call must pair with an earlier acquireUsage. For example, counts going 2 to 1 fire
     * nothing, and 1 to 0 fires activeStateChangedEvent. lastStopTime is recorded only when the
     * release comes from a pause.
     */
    fun releaseUsage(isPaused: Boolean) {
        if (isPaused) {
            lastStopTime = TimeUtil.getNowMillis()
        }
        if (--activeUsageCount == 0) {
            activeStateChangedEvent.fire()
        }

    }

    /**
     * activeStateChangedEvent fires only on the 0 to 1 transition, so nested acquisitions fire it
     * once.
     */
    fun acquireUsage() {
        if (++activeUsageCount == 1) {
            activeStateChangedEvent.fire()
        }
    }

    fun getAlarmController(): AlarmController {
        return alarmController
    }

    /**
     * Only clears the suspended flag; calling it when not suspended does nothing.
     */
    fun resume() {
        if (!suspended) return
        suspended = false
    }

    /**
     * Sets the process type, tier, release flag and store type before initializeApp reads them.
     * When the store type is assigned twice, the second value is the one that stands. It also
     * installs the Android random-landscape controller on the landscape manager.
     */
    private fun configureFlavor() {
        AppBuild.setProcessType("androidProcess")
        AppBuild.tier = Tier.FREE
        Version.RELEASE = true
        AppBuild.storeType = StoreType.PLAY_STORE
        AppBuild.storeType = StoreType.SAMSUNG_APPS

        val yoModel = YoModel
        yoModel.landscapeManager.randomController = AndroidRandomLandscapeController(yoModel.landscapeManager)
    }

    /**
     * Only sets the suspended flag; calling it again while suspended does nothing.
     */
    fun suspend() {
        if (suspended) return
        suspended = true
    }

    fun addOrientationListener(listener: OrientationListener) {
        orientationListeners.add(listener)
    }

    /**
     * onOrientationChanged receives true when the new orientation is portrait and false for any
     * other orientation.
     */
    interface OrientationListener {
        fun onOrientationChanged(portrait: Boolean)
    }
}
