/*
 * Hosts the app's main screen: onCreateView builds the controllers and the MainScreenController
 * kept in win, starts its preload task, and waits for win.onAppReady to run afterAppReady. Work
 * that arrives earlier is held in fields (an intent, one activity result, a started alarm, a menu
 * action, parsed intent params) and replayed once isAppReady is set. Every native activity, popup
 * or dialog opened over the GL screen is counted in childWindowCount through
 * onBeforeNativeWindowOpen and a matching close call, which pause and resume the window. Activity
 * results are routed by request code through ActivityResultController listeners registered in
 * onCreateView, while key and touch input from the GL view is handled on the GL thread and handed
 * back to the main thread where fragment or activity calls are needed.
 */
package yo.activity

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.android.deskclock.YoAlarmInitReceiver
import kotlin.random.Random
import rs.core.Action
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.App
import rs.core.android.AndroidPermissions
import rs.core.android.AndroidUtil
import rs.core.event.Event
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.event.UnitSignal
import rs.lib.event.ValueEvent
import rs.core.file.FilePurgeManager
import rs.core.file.FileUtil
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.system.FilePermissions
import rs.core.task.ElapsedTimeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.time.TimeUtil
import rs.core.time.RsTimer
import rs.core.util.ParamsBundle
import rs.lib.DeviceProfile
import rs.lib.ActivityCallback
import rs.lib.RsSystemContext
import rs.lib.AppLog
import rs.core.info
import rs.core.warn
import rs.core.util.ThreadChecks
import rs.lib.ad.AndroidAdConsentController
import rs.lib.android.billing.BillingFlow
import rs.lib.android.util.BooleanUtil
import rs.lib.android.util.BundleUtils2
import rs.lib.android.util.EdgeToEdgeUtil
import rs.lib.android.util.SpeechRecognizerUtil
import rs.lib.mp.billing.BillingIds
import rs.lib.mp.pixi.TouchEvent
import rs.lib.pixi.NativeKeyEvent
import yo.activity.guide.AndroidGuideController
import yo.activity.guide.NewLandscapesGuide
import yo.alarm.lib.provider.AlarmProvider
import yo.app.AppGraph
import yo.app.R
import yo.app.view.FpsViewController
import yo.app.view.ads.ExitAdController
import yo.core.Tier
import yo.core.StoreType
import yo.core.AppBuild
import yo.core.location.LocationDelta
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig
import yo.core.weather.CurrentWeather
import yo.core.weather.UserWeatherReport
import yo.core.weather.WeatherManager
import yo.host.BackgroundLocationPermission
import yo.host.HostApp
import yo.host.model.options.HostOptions2
import yo.host.service.OngoingNotificationService
import yo.host.ui.EditionConflictDialog
import yo.host.ui.FiveStarDialogController
import yo.host.ui.ResourceErrorDialog
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.help.HelpController
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.host.ui.options.SettingsActivity
import yo.host.ui.weather.ReportWeatherDialog
import yo.widget.WidgetController
import yo.landcape.ui.mp.migration.MoveLandscapesToPermittedStorageTask
import yo.lib.mp.PermissionCallback
import yo.lib.mp.StorageHolder
import yo.lib.mp.guide.Guide
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.storage.StorageInfoReader
import yo.lib.mp.window.WindowBase2
import yo.lib.permission.PermissionUiController
import yo.lib.util.TakePictureIntents
import yo.lib.util.CameraPhotoHelper
import yo.lib.util.stream.ShareIntentHelper
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.location.ui.mp.search.LocationSearchResult
import yo.notification.ongoing.OngoingNotificationController
import yo.os.resources.AnimRes
import yo.radar.RadarActivity
import yo.radar.RadarFragment.RadarArgsFactory
import yo.skyeraser.mp.SkyEraserLauncher
import yo.skyeraser.mp.viewmodel.EditorScreen
import yo.ui.ActivityResultController
import yo.ui.DataTransferMode
import yo.ui.StoragePermissionWizard
import yo.ui.YoFragment
import yo.ui.settings.WeatherSettingsActivity
import yo.ui.subscription.SubscriptionNavigator
import yo.ui.util.FadeOutAnimation
import yo.ui.view.ProgressView
import yo.viewmodel.PageState
import yo.viewmodel.PermissionRequest
import yo.viewmodel.Notice
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity

class MainFragment : MainFragmentBase() {
    /**
     * Assigned in onCreateView after the startup error checks; onPause, onStop and the later part
     * of onResume check ::win.isInitialized before using it.
     */
    lateinit var win: MainScreenController

    /**
     * The host's landscape panel (the landscape organizer) that the screen follows; the landscape
     * wizard opens it.
     */
    val panelController: MainScreenCommands
        get() = win.controller

    /**
     * Set true by onRootReady and back to false by onPause; while false, openSettingsFromMenu
     * stores its action in pendingMenuAction instead of running it.
     */
    private var hasAppStarted = false
    /**
     * The last insets passed to onApplyInsets. The listener that sets it is installed only when
     * edge-to-edge is enabled, so otherwise applyWindowInsets returns at once.
     */
    private var windowInsets: WindowInsetsCompat? = null
    /**
     * Holds a single activity result that arrived before the app was ready; a second one
     * overwrites it with a warning. afterAppReady replays it with isAfterNativeWindow false.
     */
    private var appReadyActivityResult: ActivityResult? = null
    /**
     * An intent received by processIntent before the app was ready; afterAppReady passes it to
     * afterAppReadyHandleIntent and clears it.
     */
    private var pendingIntent: Intent? = null
    /**
     * Set by onAfterNativeActivityClosed; the next onResume clears it and takes one off
     * childWindowCount, so a closing activity's count drops only once this fragment resumes.
     */
    private var isChildWindowClosing = false
    /**
     * Number of native windows open over the GL screen: raised by onBeforeNativeWindowOpen,
     * lowered by onAfterNativePopupClosed or by onResume after a closed activity. While it is not
     * 0, onResume and onPause skip the application resume and pause calls.
     */
    private var childWindowCount = 0
    /**
     * Counts onCreateView calls that get past the startup checks, only to log a warning from the
     * second one on.
     */
    private var onCreateViewCount = 0
    /**
     * Last seen orientation; onConfigurationChanged compares the new one to it and acts only on a
     * change.
     */
    private var orientation = 0
    /**
     * When true at onResume, it is reset and shareController.share() is run.
     */
    private var pendingShare = false
    /**
     * Set in onCreate on re-creation when a location search fragment survived;
     * onStartAfterAppReady reattaches and shows that fragment, then clears the flag.
     */
    private var restoreLocationSearch = false
    /**
     * Created in onCreateView with a 5000 argument; its tick calls hideSystemUi. afterAppReady
     * starts it and glTouchListener restarts it on each touch after that.
     */
    private lateinit var hideSystemUiTimer: RsTimer
    /**
     * The landscape import task built on the GL thread by createLandscapeImportTask; onDestroyView
     * cancels it if it is still running.
     */
    private var landscapeLoadTask: Task2? = null
    /**
     * Read and written only on the main thread (setLocationInfo and requireLocationInfo assert
     * this); filled in afterAppReady and on location changes.
     */
    private var currentLocationInfo: LocationInfo? = null
    /**
     * Guards openReportWeatherDialog so a second dialog is not shown; reset when the dialog is
     * dismissed while the fragment is alive.
     */
    private var isReportWeatherDialogOpen = false
    private lateinit var progressView: ProgressView
    /**
     * An alarm that started before the app was ready; afterAppReady hands it to alarmController,
     * and onStop drops it.
     */
    private var pendingResult: AlarmProvider? = null
    /**
     * The running background location request; a new request resets the old one, and
     * backgroundPermissionFinishCallback clears it.
     */
    private var backgroundLocationRequest: BackgroundLocationPermission? = null
    /**
     * Created once in onCreate from the host services and used by openRateApp; openRateApp
     * requires it to be non-null.
     */
    private var inAppReview: ActivityCallback? = null
    /**
     * Set by openSkyEditor and run by onSkyEditorResult when request code 25 comes back; a code 25
     * result before any openSkyEditor call would find it uninitialized.
     */
    private lateinit var editLandscapeSkyCallback: () -> Unit
    lateinit var landscapeOrganizerController: LandscapeOrganizerController
        private set
    lateinit var landscapeCardController: LandscapeCardController
        private set
    lateinit var activityResultController: ActivityResultController
        private set
    /**
     * Not created for the StoreType.HUAWEI build and cleared in onDestroyView, so calls go through
     * the safe-call operator.
     */
    private var dynamicLinkController: DynamicLinkController? = null
    lateinit var overflowMenuController: OverflowMenuController
        private set
    lateinit var shareController: ShareController
        private set
    lateinit var fiveStarDialogController: FiveStarDialogController
        private set
    private lateinit var fpsViewController: FpsViewController
    /**
     * Likewise not created for StoreType.HUAWEI; started and stopped with onStart and onStop once
     * the app is ready.
     */
    private var storeController: AppIndexController? = null
    /**
     * Only created when AppBuild.isAlarmSupported(); otherwise every alarm call here is skipped.
     */
    private var alarmController: MainAlarmController? = null
    private lateinit var statisticsController: ExternalLinkTracker
    private lateinit var helpController: HelpController
    private var widgetController: WidgetController? = null
    lateinit var backStackController: BackStackController
        private set
    lateinit var exitAdController: ExitAdController
        private set
    /**
     * Created in afterAppReady when billing is supported and cleared in onDestroyView;
     * openSubscriptionActivity requires it.
     */
    private var subscriptionController: SubscriptionDialogController? = null
    var appUpdateController: AppUpdateController? = null
        private set
    lateinit var permissionUiController: PermissionUiController
        private set
    /**
     * URI the camera was told to write to; it is saved in onSaveInstanceState and restored in
     * onCreate so a picture result after recreation can still find it.
     */
    private var lastTakePictureUri: String? = null
    lateinit var testController: TestController
        private set
    /**
     * The five-second check started from onViewCreated; at most one exists, and
     * cancelValidateOngoingNotificationTask clears it.
     */
    private var validateOngoingNotificationTask: Task2? = null

    /**
     * These testing flags are read from the launch intent's boolean extras in onCreateView and
     * acted on only by runDevelopmentTests, which afterAppReady calls in development mode.
     */
    private var testingWidgets = false
    private var testingSubscriptions = false
    private var testingSale = false
    private var testLandscapeCard = false
    private var testingWeatherSettings = false
    private var testingWithTestController = false
    private var testingOpenComment = false
    private var testingAlarm = false
    private var testingRadar = false
    private var testingLocationSearch = false
    private var testingLandscapeOrganizer = false
    private var testingLandscapeOrganizerScroll = false
    private var testingEditLandscape = false

    /**
     * Fired by onConfigurationChanged after an orientation change, once the view has been laid out
     * at a new width.
     */
    var layoutChangeSignal = UnitSignal()
        private set
    /** Fires at the end of each onResume. */
    val onResumeEvent = UnitSignal()

    /** When the user last touched the app's GL view (ms), for the alarm's screen-off timeout. */
    val lastActivitySessionTime: Long
        get() = rs.core.thread.ThreadControllers.lastUserActivityTime
    private lateinit var mainContentLayout: RelativeLayout
    /**
     * Intent params parsed by handleIntent; resumeAfterAppReady applies them through
     * applyIntentParams, which clears this field.
     */
    private var pendingIntentParams: ActivityIntentParser? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The bundle given to onCreate; isFirstCreate is true only when it was null.
     */
    private var savedState: Bundle? = null
    private var isFirstCreate = false
    /**
     * True between onStart and onStop; afterAppReady uses it to run onStartAfterAppReady when the
     * start has already happened.
     */
    private var isStarted = false
    private var hasWindowFocus = false
    /**
     * Set once by afterAppReady, which throws if it is already true; many paths queue their work
     * until it is set.
     */
    var isAppReady = false
        private set
    /**
     * Set when the location and tap listeners are added on the GL thread; onDestroyView removes
     * them only if this is true.
     */
    private var listenersRegistered = false
    /**
     * The value -1 means no menu action is waiting for onRootReady.
     */
    private var pendingMenuAction = -1

    /**
     * Added in onStart and removed in onStop when alarms are supported, so alarms are only
     * received while the fragment is started.
     */
    private val alarmStartedListener = object : EventListener<AlarmProvider> {
        override fun onEvent(value: AlarmProvider) {
            AppLog.logFormattedTagged("MainFragment", "onAlarmStarted id=%d, appReady=%b", value.id, isAppReady)
            val activity = requireActivity()
            if (activity is MainActivity) {
                // Takes the activity's alarm wake lock if it is not already held, before deciding
                // whether the alarm can be shown now.
                if (!activity.isAlarmWakeLockHeld()) {
                    activity.acquireAlarmWakeLock()
                }
            }
            // Before the app is ready the alarm is kept in pendingResult. The exception is a
            // pending alarm-triggered intent: afterAppReadyHandleIntent will pass that intent to
            // alarmController, so this event is dropped.
            if (!isAppReady) {
                if (pendingIntent != null) {
                    val intent = pendingIntent
                    if (intent?.action == "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED") {
                        return
                    }
                }
                log("MainFragment", "onAlarmStarted: setting as pending")
                pendingResult = value
                return
            }
            alarmController?.handleAlarmInstance(value)
        }
    }

    /**
     * Registered on win.onGlViewCreated in onCreateView and removed in onDestroyView.
     */
    private val glViewCreatedCallback: () -> Unit = {
        setupGlView()
    }

    private val appReadyCallback: () -> Unit = {
        onAppReadyEvent()
    }

    /**
     * Added to the landscape view's tap signal on the GL thread. In touch-dismiss mode a tap that
     * finds the overlay shown hides it and marks the event consumed, so the tap goes no further.
     */
    private val screenEventListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val overlay = win.androidGlView.screen.overlay()
            if (CoreConfig.isTouchDismissMode && !overlay.isHidden()) {
                overlay.hide()
                value.consumed = true
            }
        }
    }

    /**
     * Listener for request code 22. extras[0] is the isAfterNativeWindow flag passed by
     * handleActivityResult: true for live results and false for one replayed after app ready.
     */
    private val skyEraserResultListener = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            val isAfterNativeWindow = value.extras[0] as Boolean
            log("onSkyEraserResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            onSkyEraserResult(value.resultCode, value.data)
        }
    }

    /**
     * Request code 23, used by openSubscriptionActivity; it only closes the native window that
     * opening counted.
     */
    private val subscriptionResultListener = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            onAfterNativeActivityClosed()
        }
    }

    private val idleListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }

    /**
     * Registered on MainActivity.configEvent in onCreateView and removed in onDestroyView;
     * forwards each event to win.
     */
    private val mainActivityEventListener = object : EventListener<ConfigurationChangeEvent> {
        override fun onEvent(value: ConfigurationChangeEvent) {
            win.onMainActivityEvent()
        }
    }

    /**
     * Each touch after app ready restarts hideSystemUiTimer, so the system UI is hidden again 5000
     * timer units after the last touch.
     */
    private val glTouchListener = object : EventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            if (isAppReady) {
                hideSystemUiTimer.stop()
                hideSystemUiTimer.start()
            }
        }
    }

    /**
     * Installed in afterAppReady on keyboard devices only. A view holds one OnKeyListener, so this
     * takes the place of the listener set in setupGlView.
     */
    private val glKeyListener = View.OnKeyListener { view, keyCode, event ->
        onGlKey(view, keyCode, event)
    }

    /**
     * Added to YoModel.options.onChange in afterAppReady and removed in onDestroyView only when
     * the app became ready.
     */
    private val optionsChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onOptionsChange()
        }
    }

    /**
     * Request code 19 (openOptionsActivity). The settings screen's result code is handled as a
     * menu action: for example, a result of 11 opens the report weather dialog.
     */
    private val settingsResultListener = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            val isAfterNativeWindow = value.extras[0] as Boolean
            openSettingsFromMenu(value.resultCode)
            log("onSettingsActivityResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
    }

    private val hideSystemUiTimerListener = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            hideSystemUi()
        }
    }

    /**
     * Request code 20. It is registered by attachLocationSearch, and the search view model is told
     * when the app settings screen closes.
     */
    private val appSettingsResultListener = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            val isAfterNativeWindow = value.extras[0] as Boolean
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            findLocationSearchFragment()?.viewModel?.onAppSettingsClosed()
        }
    }

    /**
     * Request code 21 (location properties from search code 9). Only a result with extras
     * invalidates and reapplies the location manager, and it reaches the search screen only if
     * that screen is visible.
     */
    private val locationPropertiesResultListener = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            val isAfterNativeWindow = value.extras[0] as Boolean
            log("onLocationPropertiesResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            val data = value.data
            val extras = data?.extras
            if (data != null && extras != null) {
                val manager = YoModel.locationManager
                manager.invalidate()
                manager.apply()
                val fragment = findLocationSearchFragment()
                if (fragment != null && fragment.isVisible) {
                    fragment.viewModel.onLocationPropertiesFinish(LocationSearchFragment.readLocationProperties(extras))
                }
            }
        }
    }

    /**
     * One-shot callback on the background request's changes; it drops the reference once the
     * request reports back.
     */
    private val backgroundPermissionFinishCallback: () -> Unit = {
        backgroundLocationRequest = null
    }

    private val fileTasksStartCallback: (TaskEvent) -> Unit = { event ->
        onFileTasksStart(event)
    }

    private val fileTasksFinishListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }

    /**
     * Reacts only to deltas that touch all locations or the selection; other location changes are
     * ignored.
     */
    private val locationChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val delta = (value as DeltaEvent).delta as LocationDelta
            if (!delta.all && !delta.selection) {
                return
            }
            // The update is posted to the main thread because setLocationInfo asserts that it runs
            // there.
            App.mainThread().post {
                onLocationChanged()
            }
        }

        // The post may run after the view is destroyed, so a disposed fragment skips it; the main
        // info is required to exist.
        private fun onLocationChanged() {
            if (isDisposed()) {
                return
            }
            val info = checkNotNull(win.sceneModel.location.getMainInfo())
            setLocationInfo(info)
        }
    }

    private val validateOngoingNotificationCallback: (Event) -> Unit = { event ->
        onValidateOngoingNotification(event)
    }

    /**
     * Request code 26, started by takePicture. A failed capture returns to the landscape
     * organizer. On success the path comes from lastTakePictureUri, not from the result data, and
     * is cleared before the wizard starts.
     */
    private val takePictureResultListener = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            if (!value.success) {
                win.openLandscapeOrganizer()
                return
            }
            val path = lastTakePictureUri ?: return
            log("AuthorLandscape.Wizard", "picked photo $path")
            lastTakePictureUri = null
            val controller = win.editLandscapeController
            controller.startWizard(WindowBase2.ImageSource.ExternalSource(path)) { isStarted: Boolean, error: RsError? ->
                onWizardFinished(isStarted, error)
            }
        }

        // An error shows the load error dialog; a wizard that did not start opens the camera
        // again.
        private fun onWizardFinished(isStarted: Boolean, error: RsError?) {
            if (error != null) {
                showLandscapeLoadError(error)
                return
            }
            if (!isStarted) {
                takePicture()
            }
        }
    }

    /**
     * Request code 24, started by pickPhoto. With no picked URI the landscape organizer opens
     * again; a wizard that did not start opens the picker again.
     */
    private val pickPhotoResultListener = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            val data = value.data?.data
            if (data != null) {
                log("AuthorLandscape.Wizard", "picked photo $data")
                val controller = win.editLandscapeController
                controller.startWizard(WindowBase2.ImageSource.ExternalSource(data.toString())) { isStarted: Boolean, error: RsError? ->
                    onWizardFinished(isStarted, error)
                }
                return
            }
            win.openLandscapeOrganizer()
        }

        private fun onWizardFinished(isStarted: Boolean, error: RsError?) {
            if (error != null) {
                showLandscapeLoadError(error)
                return
            }
            if (!isStarted) {
                pickPhoto()
            }
        }
    }

    private val extraResultListener = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
        }
    }

    /**
     * Runs when the five-second task started in onViewCreated finishes. The task reference is
     * cleared first so a later start can begin a new one; with the ongoing notification enabled it
     * only logs the channel and notification state when debugging.
     */
    private fun onValidateOngoingNotification(event: Event) {
        val task = validateOngoingNotificationTask ?: return
        validateOngoingNotificationTask = null
        task.cancel()
        if (!HostOptions2.isShowOngoing) {
            return
        }
        val channelEnabled = AndroidUtil.isNotificationChannelEnabled(requireContext(), "prima")
        val notificationsEnabled = AndroidUtil.areNotificationsEnabled(requireContext())
        if (OngoingNotificationService.debugEnabled) {
            log("MainFragment.onValidateOngoingNotification(): enabled=" + HostOptions2.isShowOngoing + ", shown=" + OngoingNotificationController.posted + ", channel=" + channelEnabled + ", notif=" + notificationsEnabled)
        }
    }

    /**
     * Any returned data invalidates and reapplies the location manager. Result code 1 opens the
     * report weather dialog instead of refreshing the UI, and system UI is hidden again either
     * way.
     */
    private fun afterWeatherSettings(result: ActivityResultController.ActivityResult) {
        if (result.data != null) {
            val manager = YoModel.locationManager
            manager.invalidate()
            manager.apply()
        }
        if (result.resultCode == 1) {
            openReportWeatherDialog()
        } else {
            win.updateUi()
        }
        hideSystemUi()
    }

    /**
     * Called through appReadyCallback. afterAppReady runs first; the location and tap listeners
     * are added later on the GL thread, unless the fragment is disposed by then.
     */
    private fun onAppReadyEvent() {
        afterAppReady()
        win.glThreadController.post {
            if (!isDisposed()) {
                registerLocationListeners()
            }
        }
    }

    private fun registerLocationListeners() {
        listenersRegistered = true
        win.sceneModel.location.dispatcher.add(locationChangeListener)
        win.androidGlView.screen.landscapeView().input().onTap.add(screenEventListener)
    }

    /**
     * onBeforeNativeWindowOpen counts a window for every code, including codes not matched below.
     * Code 9 requires a bundle, and checkNotNull throws without one.
     */
    private fun openActivity(bundle: Bundle?, code: Int) {
        if (debugEnabled) {
            log("openActivity()")
        }
        onBeforeNativeWindowOpen()
        // Codes from the search's PageState: 9 opens location properties (result via code 21), 12
        // opens app settings (code 20), 13 starts speech recognition with a one-shot listener.
        when (code) {
            9 -> {
                val intent = Intent(requireActivity(), LocationPropertiesActivity::class.java)
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                checkNotNull(bundle)
                intent.putExtras(bundle)
                activityResultController.startFromFragment(21, this, intent)
            }
            12 -> {
                val intent = AndroidUtil.appSettingsIntent(requireActivity())
                activityResultController.startFromFragment(20, this, intent)
            }
            13 -> {
                val intent = SpeechRecognizerUtil.createIntent()
                // The one-shot listener is registered before launch so the speech result finds it.
                activityResultController.eventDispatcher.once { result ->
                    onSpeechResult(result)
                }
                activityResultController.launchFromFragment(this, intent)
            }
        }
    }

    /**
     * The native window is closed before any check, so the count from openActivity is balanced
     * even when the result is dropped because search is gone or hidden, failed, or holds no text.
     * The first recognized string becomes the search text.
     */
    private fun onSpeechResult(result: ActivityResultController.ActivityResult) {
        val fragment = findLocationSearchFragment()
        val isVisible = fragment?.isVisible
        log("After speech recognize, fragment=$fragment, fragment.isVisible=$isVisible")
        onAfterNativeActivityClosed()
        if (fragment == null || !fragment.isVisible) {
            return
        }
        if (!result.success) {
            return
        }
        val data = checkNotNull(result.data)
        val strings = data.getStringArrayListExtra("android.speech.extra.RESULTS")
        if (strings == null || strings.isEmpty()) {
            return
        }
        val text = strings[0]
        fragment.viewModel.onSearchTextEntered(text)
    }

    /**
     * Development test: opens the sky eraser for the selected location's landscape with request
     * code 22, which reaches skyEraserResultListener.
     */
    private fun testEditLandscape(manager: LocationManager2) {
        val id = checkNotNull(win.sceneModel.location.getSelectedId())
        LandscapeOrganizerFragment.startSkyEraser(this, Uri.parse(LocationInfos.get(manager.resolveId(id)).landscapeId), 22, Bundle.EMPTY)
    }

    /**
     * Runs on the GL thread from handleKeyEvent. Outside immersive mode, back while the clock is
     * not live first returns to live time; otherwise the activity's back handling is posted to the
     * main thread.
     */
    private fun handleBackKey() {
        val moment = win.sceneModel.momentModel.clock
        if (!CoreConfig.isImmersiveMode && !moment.isLive()) {
            win.sceneModel.momentController.goLive()
            return
        }
        App.mainThread().post {
            onBackKey()
        }
    }

    /**
     * Skipped after disposal because the post may run after the view is gone.
     */
    private fun onBackKey() {
        if (isDisposed()) {
            return
        }
        requireActivity().onBackPressed()
    }

    /**
     * One-shot result listener, then launch; afterCurrentWeatherSettingsResult closes the native
     * window the opening counted.
     */
    fun openCurrentWeatherSettings() {
        log("openCurrentWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, CurrentWeatherSettingsActivity::class.java)
        activityResultController.eventDispatcher.once { result ->
            afterCurrentWeatherSettingsResult(result)
        }
        activityResultController.launchFromFragment(this, intent)
    }

    /**
     * Only one check runs at a time. The ElapsedTimeTask finishes after 5000 ms, and its finish
     * signal calls onValidateOngoingNotification once.
     */
    private fun startValidateOngoingNotificationTask() {
        if (validateOngoingNotificationTask != null) {
            return
        }
        if (OngoingNotificationService.debugEnabled) {
            log("MainFragment.startValidateOngoingNotificationTask()")
        }
        val task: Task2 = ElapsedTimeTask(5000L)
        task.onFinishSignal.once(validateOngoingNotificationCallback)
        validateOngoingNotificationTask = task
        task.start()
    }

    /**
     * Runs on the GL thread with the copied event. The stage gets the event first; only a key-down
     * it did not consume is handled here: back goes to handleBackKey and space toggles the test
     * panel.
     */
    private fun handleKeyEvent(event: KeyEvent, time: Long) {
        val keyCode = event.keyCode
        if (!win.androidGlView.stage.dispatchEvent(NativeKeyEvent(event, time), time) && event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> handleBackKey()
                KeyEvent.KEYCODE_SPACE -> testController.toggle()
            }
        }
    }

    /**
     * Applies the result before closing the native window when the result came live.
     */
    private fun afterCurrentWeatherSettingsResult(result: ActivityResultController.ActivityResult) {
        afterCurrentWeatherSettings(result)
        val isAfterNativeWindow = result.extras[0] as Boolean
        log("openCurrentWeatherSettings(), isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            onAfterNativeActivityClosed()
        }
    }

    /**
     * Results are dropped, with a crash report, while the GL side is inactive.
     * ActivityResultController handles any code with a registered or one-shot listener; only
     * unclaimed codes 18 and 25 reach the switch below.
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, isAfterNativeWindow: Boolean) {
        if (debugEnabled) {
            log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode))
        }
        if (!win.isGlActive) {
            CrashReporter.recordException(IllegalStateException("gl thread is not ready, skipped"))
            return
        }
        if (activityResultController.onActivityResult(requestCode, resultCode, data, arrayOf<Any>(isAfterNativeWindow))) {
            return
        }
        when (requestCode) {
            18 -> appUpdateController?.onActivityResult(resultCode)
            25 -> onSkyEditorResult()
        }
    }

    private fun afterAppReadyHook() {
        // The banner's place at the bottom (the ads container) follows the licence from now on.
        win.initBannerAd()
    }

    /**
     * Fields are copied out and pendingIntentParams cleared before the GL post. The clock takes
     * the first set of: non-zero startTime as GMT, then non-zero endTime as local time, then live.
     * For example startTime 0 and endTime non-zero sets local time, and with both 0 and visible
     * false only notifyChanged runs.
     */
    private fun applyIntentParams() {
        val params = checkNotNull(pendingIntentParams)
        val gmt = params.startTime
        val localTime = params.endTime
        val locationId = params.label
        val isLive = params.visible
        pendingIntentParams = null
        win.glThreadController.post((object : Action {
            override fun run() {
                if (isDisposed()) {
                    return
                }
                val moment = win.sceneModel.momentModel.clock
                if (gmt != 0L) {
                    moment.setGmt(gmt)
                } else if (localTime != 0L) {
                    moment.setLocalTime(localTime)
                } else if (isLive) {
                    moment.setLive()
                }
                moment.notifyChanged()
                // The location is selected on the GL thread, while the back stack is updated on
                // the main thread, unless that id is already the active one by then.
                if (locationId != null) {
                    App.mainThread().post {
                        onIntentLocation(locationId)
                    }
                    win.selectLocation(locationId, true)
                }
            }

            private fun onIntentLocation(id: String) {
                if (isDisposed()) {
                    return
                }
                if (win.sceneModel.location.getActiveId() == id) {
                    return
                }
                backStackController.selectLocation(id, false)
            }
        })::run)
    }

    /**
     * Only one event_id value is acted on; any other app URL is just logged.
     */
    private fun handleAppUrl(url: String, query: Map<String, String>) {
        val eventId = query["event_id"]
        log("handleAppUrl(), url=$url event_id=$eventId")
        if (eventId == "user_photo_rustore_2023") {
            applyRustoreDiscount()
        }
    }

    /**
     * The discount expires one day (86400000 ms) after the fixed start time; change() signals the
     * license manager afterwards.
     */
    private fun applyRustoreDiscount() {
        val startTime = TimeUtil.makeGmt(2023, 6, 28)
        val localDiscount = YoModel.licenseManager.localDiscount
        localDiscount.yearDiscountId = "yearly_40_off"
        localDiscount.expirationGmt = TimeUtil.gmtToDate(startTime + 86400000L)
        log("expirationGmt=" + TimeUtil.format(localDiscount.expirationGmt))
        YoModel.licenseManager.change()
    }

    private fun showLandscapeLoadError(error: RsError) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(error.toString())
        builder.setTitle(LocalizedStrings.get("Landscape load error"))
        builder.create().show()
    }

    /**
     * A required mandatory update stops all other handling: a dialog when in-app update is
     * unsupported, otherwise an update session that shows the dialog only on error. Next comes the
     * edition check, and only a MainActivity host gets the alarm wake lock and intent routing.
     */
    private fun processIntent(intent: Intent) {
        if (debugEnabled) {
            log("MainFragment.handleIntent() $intent")
        }
        if (YoModel.remoteConfig.isMandatoryUpdateRequired()) {
            if (!AppBuild.isInAppUpdateSupported()) {
                AppUpdateController.showUpdateDialog(this)
                return
            }
            appUpdateController?.startUpdateSession(1) { error: RsError ->
                onMandatoryUpdateCheck(error)
            }
            return
        }
        val activity = requireActivity()
        if (!CoreConfig.skipEditionCheck) {
            // Conflict when the unlimited edition finds the free package installed, or when the
            // free edition finds the full package and the dual-install warning is enabled.
            if (AppBuild.edition == Tier.UNLIMITED && AndroidUtil.isPackageInstalled(activity, "yo.app.free") ||
                AppBuild.edition == Tier.FREE && AndroidUtil.isPackageInstalled(activity, "yo.app") && GeneralOptions.isDualInstallWarningEnabled()
            ) {
                EditionConflictDialog.create(requireActivity()).show()
                return
            }
        }
        if (activity is MainActivity) {
            if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(intent.action, ignoreCase = true)) {
                if (!activity.isAlarmWakeLockHeld()) {
                    activity.acquireAlarmWakeLock()
                }
            }
            // Before the app is ready the intent is only stored, replacing any earlier pending
            // one.
            if (isAppReady) {
                afterAppReadyHandleIntent(intent)
                return
            }
            pendingIntent = intent
        }
    }

    private fun onMandatoryUpdateCheck(error: RsError?) {
        if (error == null) {
            return
        }
        AppUpdateController.showUpdateDialog(this)
    }

    /**
     * Below SDK 30 the request is reported and dropped. The notification-specific text is used
     * only if the current locale has it; otherwise the widgets text is used.
     */
    private fun handleOngoingNotificationLocationPermission() {
        if (Build.VERSION.SDK_INT < 30) {
            CrashReporter.recordException(IllegalStateException("Ongoing notification background permission asked prior Android R"))
            return
        }
        val widgetsMessage = LocalizedStrings.get("YoWindow widgets are not able to display your current location.")
        val message = if (LocalizedStrings.lookupInCurrentLocale("YoWindow Ongoing Notification is not able to display your current location.") != null) {
            LocalizedStrings.get("YoWindow Ongoing Notification is not able to display your current location.")
        } else {
            widgetsMessage
        }
        HostApp.ongoingNotificationLocationRequested = true
        requestBackgroundLocationPermission(message)
    }

    /**
     * Tried in order: a content .yla file is imported, an image opens the photo wizard, content
     * URIs must be a landscape or an image, then app server URLs, landscape comment URLs,
     * landscape URLs, and other content or local landscape URLs. It always returns true, even when
     * nothing matched.
     */
    private fun handleViewIntent(intent: Intent): Boolean {
        val type = intent.type
        val data = checkNotNull(intent.data)
        val query = AndroidUtil.parseQuery(data.query)
        val activity = activity
        AppLog.logFormattedTagged("MainFragment", "handleViewIntent: %s", data)
        val url = data.toString()
        val lastPathSegment = data.lastPathSegment
        if (lastPathSegment != null && lastPathSegment.endsWith(".yla") && LandscapeInfo.isContentUrl(url)) {
            importLandscape(data)
            return true
        }
        if (FileUtil.isImageMimeType(type) || FileUtil.isImageUri(data)) {
            openPhoto(data)
            return true
        }
        val scheme = data.scheme
        // For a content URI the storage info must exist and be a landscape or an image; otherwise
        // a toast is shown and the intent still counts as handled.
        val content = if (scheme != null && scheme.startsWith("content")) {
            val info = StorageInfoReader.getInfoSafe(data.toString())
            if (info == null) {
                Toast.makeText(activity, LocalizedStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                return true
            }
            if (!info.yla && !info.image) {
                Toast.makeText(activity, LocalizedStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                return true
            }
            info
        } else {
            null
        }
        if (ServerConfig.isAppServerUrl(url)) {
            handleAppUrl(url, query)
            return true
        }
        if (content != null && content.image) {
            openPhoto(data)
            return true
        }
        if (LandscapeServer.isLandscapeCommentoUrl(url)) {
            landscapeCardController.openLandscapeByUrl(url)
            return true
        }
        if (LandscapeServer.isLandscapeUrl(url)) {
            // A URL that gives no id is still reported as handled, without opening a card.
            val landscapeId = landscapeUrlToId(url)
            if (landscapeId != null) {
                landscapeCardController.openLandscapeCard(landscapeId)
            }
            return true
        }
        if (LandscapeInfo.isContentUrl(url) || LandscapeInfo.isLocal(url)) {
            importLandscape(data)
        }
        return true
    }

    /**
     * The dialog's only button finishes the activity.
     */
    private fun showLaunchError(e: Exception) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(("\n            " + e.message + "\n            Probably your Android software was modified\n            ").trimIndent())
        builder.setTitle("YoWindow cannot be launched")
        builder.setPositiveButton("OK") { dialog, which ->
            onLaunchErrorConfirmed(dialog, which)
        }
        builder.create().show()
    }

    /**
     * When SAF is available but the storage folder is not, a remembered folder is forgotten and
     * the storage wizard must succeed before the import runs; otherwise the import starts at once.
     */
    private fun importLandscape(uri: Uri) {
        val storage = YoStorage.landscapeStorage
        if (StorageHolder.isSafAvailable() && !storage.isStorageDirAvailable()) {
            if (StorageHolder.isSafAvailable() && storage.isInitialized()) {
                storage.forgetCurrentStorageFolder()
            }
            val picker = StoragePermissionWizard(this, activityResultController)
            picker.resultEvent.once { result ->
                onStorageFolderPicked(uri, result)
            }
            picker.start(DataTransferMode.SAVE_LANDSCAPE)
            return
        }
        startLandscapeImport(createLandscapeImportTask(uri), true)
    }

    private fun onLaunchErrorConfirmed(dialog: DialogInterface, which: Int) {
        requireActivity().finish()
    }

    /**
     * Matches are tried in the order below and the first wins. Returning false, including for a
     * SEND intent without a stream, lets afterAppReady start the first guide.
     */
    private fun afterAppReadyHandleIntent(intent: Intent): Boolean {
        AppLog.logFormattedTagged("MainFragment", "afterAppReadyHandleIntent: %s", intent)
        val action = intent.action
        statisticsController.trackExternalLinkVisit(intent)
        if (intent.hasCategory("alert_notification")) {
            val alertLocationId = intent.getStringExtra("alertLocationId")
                ?: throw IllegalStateException("Alert location id missing")
            val location = win.sceneModel.location
            val alerts = location.weatherLocation.getAlert()
            // A single alert for the active location opens that alert directly; anything else
            // opens the alerts list.
            if (alerts != null && alertLocationId == location.getActiveId() && alerts.alerts.size == 1) {
                openWeatherAlert(alertLocationId, alerts.alerts[0].id)
                return true
            }
            openWeatherAlerts(alertLocationId)
            return true
        }
        if (IntentExtras.isFirebaseNotification(intent)) {
            NotificationIntentHandler(this).handleIntent(intent)
            return true
        }
        if ("com.trigg.alarmclock.ACTION_VIEW_ALARM" == action) {
            AlarmListActivity.open(requireActivity(), intent.data)
            return true
        }
        if ("yo.activity.ACTION_NEW_LANDSCAPES" == action) {
            showNewLandscapesGuide()
            return true
        }
        if (DynamicLinks.isDynamicLink(intent)) {
            dynamicLinkController?.handle(intent)
            return true
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(action, ignoreCase = true)) {
            alarmController?.handleAlarmIntent2(intent)
            return true
        }
        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION" == action) {
            handleWallpaperLocationPermission()
            return true
        }
        if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION" == action) {
            handleOngoingNotificationLocationPermission()
            return true
        }
        if ("android.intent.action.SEND" == action) {
            val stream = intent.getParcelableExtra<Uri>("android.intent.extra.STREAM") ?: return false
            win.editLandscapeController.startWizard(WindowBase2.ImageSource.ExternalSource(stream.toString()))
            return true
        }
        if ("android.intent.action.VIEW" == action && intent.data != null) {
            return handleViewIntent(intent)
        }
        return false
    }

    /**
     * Any result other than OK cancels the import. When landscapes still need moving, the move
     * runs first with progress shown, and the import waits for it.
     */
    private fun onStorageFolderPicked(uri: Uri, result: StoragePermissionWizard.Result) {
        if (result != StoragePermissionWizard.Result.OK) {
            return
        }
        if (MoveLandscapesToPermittedStorageTask.isMigrationNeeded()) {
            showProgress()
            val task: Task2 = MoveLandscapesToPermittedStorageTask()
            task.onFinishSignal.once { event: TaskEvent ->
                onLandscapeMigrationFinished(uri, event)
            }
            task.start()
            return
        }
        startLandscapeImport(createLandscapeImportTask(uri), true)
    }

    private fun onSkyEditorResult() {
        editLandscapeSkyCallback.invoke()
    }

    /**
     * Progress is hidden even when disposed; the import is skipped then.
     */
    private fun onLandscapeMigrationFinished(uri: Uri, event: TaskEvent) {
        hideProgress()
        if (isDisposed()) {
            return
        }
        startLandscapeImport(createLandscapeImportTask(uri), true)
    }

    private fun onRadarClosed(result: ActivityResultController.ActivityResult) {
        val isAfterNativeWindow = result.extras[0] as Boolean
        log("onRadarClose, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            onAfterNativeActivityClosed()
        }
    }

    /**
     * Keys are copied with the time taken now and handled on the GL thread, so the handler there
     * never reads the original event later. The listener returns true, so the view reports every
     * key as handled. The splash view fades out and is then removed from layout.
     */
    private fun setupGlView() {
        val glView = win.androidGlView.glSurfaceView
        glView.isFocusable = true
        glView.setOnKeyListener { _, _, event ->
            val eventCopy = KeyEvent(event)
            val time = App.currentTimeMs()
            win.glThreadController.post {
                handleKeyEvent(eventCopy, time)
            }
            true
        }
        val splashView = win.androidView.findViewById<View>(R.id.splash_view)
        val animation = FadeOutAnimation(splashView)
        animation.onFinish.once { value ->
            hideSplash(splashView, value)
        }
        animation.start()
    }

    /**
     * Only file URIs without read access go through the storage permission request; the wizard
     * starts only if the first grant result is 0. Other URIs start the wizard directly.
     */
    private fun openPhoto(uri: Uri) {
        if (uri.scheme != null) {
            val scheme = checkNotNull(uri.scheme)
            if (scheme.startsWith("file")) {
                if (!FilePermissions.hasReadAccess(requireActivity(), uri)) {
                    requestStoragePermission(object : PermissionCallback() {
                        override fun onResult(grantResults: IntArray) {
                            if (grantResults[0] != 0) {
                                return
                            }
                            win.editLandscapeController.startWizard(WindowBase2.ImageSource.ExternalSource(uri.toString()))
                        }
                    })
                    return
                }
            }
        }
        win.editLandscapeController.startWizard(WindowBase2.ImageSource.ExternalSource(uri.toString()))
    }

    /**
     * The dismiss listener clears the open flag and shows thanks when weather was sent.
     */
    fun openReportWeatherDialog() {
        if (isReportWeatherDialogOpen) {
            severe("ReportWeatherDialog is already open")
            return
        }
        isReportWeatherDialogOpen = true
        val dialog = ReportWeatherDialog()
        dialog.onDismissListener = DialogInterface.OnDismissListener {
            onReportWeatherDialogDismiss(dialog)
        }
        dialog.show(parentFragmentManager, "send_weather_dialog")
    }

    /**
     * The window shows the splash ad when its landscape is next ready.
     */
    fun showSplash() {
        // Only sets a flag on win; win shows the splash ad later.
        win.splashPending = true
    }

    private fun hideSplash(view: View, value: Any?) {
        view.visibility = View.GONE
    }

    /**
     * Below SDK 29 the request is reported and dropped.
     */
    private fun handleWallpaperLocationPermission() {
        if (Build.VERSION.SDK_INT < 29) {
            CrashReporter.recordException(IllegalStateException("Wallpaper permission asked prior Android Q"))
            return
        }
        requestBackgroundLocationPermission(LocalizedStrings.get("YoWindow Wallpaper is not able to display your current location."))
    }

    /**
     * A missing provider weather is reported and leads to the "Fixed!" text. The first report
     * (count 0) always shows "Thank you!"; later ones keep it half the time and otherwise split
     * evenly between "Send weather more often" and the confirmation, so each has a 25% chance. The
     * toast is shown from the GL thread.
     */
    private fun showWeatherReportThanks() {
        val providerWeather: CurrentWeather? = win.sceneModel.momentModel.location.weatherLocation.current.weatherData
        if (providerWeather == null) {
            CrashReporter.setBoolean("location.isHome", win.sceneModel.momentModel.location.isHomeSelectedNow())
            CrashReporter.recordException(IllegalStateException("provierWeather is null"))
        }
        val reportedWeather = checkNotNull(WeatherManager.reportedWeatherId)
        val report = UserWeatherReport
        val text = report.getText(reportedWeather)
        val confirmation = if (providerWeather != null && report.matches(reportedWeather, providerWeather)) {
            "" + text + ". " + LocalizedStrings.get("Confirmed!")
        } else {
            "" + text + ". " + LocalizedStrings.get("Fixed!")
        }
        val reportCount = UserWeatherOptions.reportCount
        var message = LocalizedStrings.get("Thank you!")
        if (reportCount != 0L) {
            if (Random.nextDouble() < 0.5) {
                message = if (Random.nextDouble() < 0.5) LocalizedStrings.get("Send weather more often") else confirmation
            }
        }
        val finalMessage = message
        win.glThreadController.post {
            showGlToast(finalMessage)
        }
    }

    /**
     * State loss is allowed so hiding also works after the state is saved; animate false removes
     * it without an exit animation.
     */
    private fun hideLocationSearch(animate: Boolean) {
        val fragment = findLocationSearchFragment() ?: return
        val exitAnimation = if (animate) AnimRes.exit else 0
        childFragmentManager.beginTransaction().setCustomAnimations(0, exitAnimation).remove(fragment).commitAllowingStateLoss()
    }

    /**
     * Ignored with a warning before the app is ready. Request code 23 pairs the counted window
     * with subscriptionResultListener, which closes it.
     */
    private fun openSubscriptionActivity(source: Int) {
        if (!isAppReady) {
            warn("openSubscriptionActivity() was not called")
            return
        }
        onBeforeNativeWindowOpen()
        val controller = checkNotNull(subscriptionController)
        controller.showSubscriptionScreen(source, 23)
    }

    private fun showGlToast(text: String) {
        if (isDisposed()) {
            return
        }
        val screen = win.androidGlView.screen
        screen.showMessage(text)
    }

    /**
     * Because && binds before ||, this is true for a phone or tablet in the PLAY_STORE build and
     * for any device in the RUSTORE build.
     */
    private fun isInAppReviewSupported(): Boolean {
        val device = DeviceInfo.instance
        return (device.isPhone() || device.isTablet()) && AppBuild.store == StoreType.PLAY_STORE || AppBuild.store == StoreType.RUSTORE
    }

    /**
     * Tries three chooser intents in turn, each on ActivityNotFoundException, and shows an error
     * dialog when none exists. The empty one-shot listener takes the launch result; the last
     * intent uses startActivity without a result.
     */
    private fun openLiveWallpaperChooser() {
        val context = requireActivity()
        try {
            val component = ComponentName(context.packageName, "yo.wallpaper.Wallpaper")
            val intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component)
            activityResultController.eventDispatcher.once { }
            activityResultController.launchFromFragment(this, intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
                activityResultController.eventDispatcher.once { }
                activityResultController.launchFromFragment(this, intent)
            } catch (e2: ActivityNotFoundException) {
                try {
                    val intent = Intent()
                    intent.action = "com.bn.nook.CHANGE_WALLPAPER"
                    startActivity(intent)
                } catch (e3: ActivityNotFoundException) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Live wallpaper error")
                    builder.setTitle(":(")
                    builder.create().show()
                }
            }
        }
    }

    private fun onHuaweiUpdateCheck(error: RsError?) {
        log("testAppUpdate(), callback")
    }

    /**
     * Runs on the GL thread and adds the task to the preload task's wait controller; the preload
     * task must still exist there.
     */
    private fun startLandscapeImport(task: Task2, isNew: Boolean) {
        win.glThreadController.post((object : Action {
            override fun run() {
                checkNotNull(win.preloadTask).waitController.addTask(task, isNew)
            }
        })::run)
    }

    /**
     * Used both for a new search screen and for one restored in onStartAfterAppReady, so all of
     * its view model signals and the code 20 listener are connected in either case.
     */
    private fun attachLocationSearch(fragment: LocationSearchFragment) {
        fragment.onRestartRequest.on {
            onSearchRestart(fragment)
        }
        fragment.viewModel.onHide.on { animate: Boolean ->
            hideLocationSearch(animate)
        }
        fragment.viewModel.selectionResult.add { result: LocationSearchResult ->
            onLocationSearchResultEvent(result)
        }
        fragment.viewModel.permissionRequest.add { request: PermissionRequest ->
            onPermissionRequest(request)
        }
        fragment.viewModel.navigateSignal.add { request: PageState ->
            onOpenActivityRequest(request)
        }
        fragment.viewModel.viewCreatedSignal.add {
            onSearchOpened()
        }
        fragment.viewModel.destroySignal.add {
            onSearchClosed()
        }
        fragment.viewModel.networkErrorSignal.add { notice: Notice ->
            Toast.makeText(activity, notice.message, BooleanUtil.toInt(notice.isImportant)).show()
        }
        activityResultController.addListener(20, appSettingsResultListener)
    }

    /**
     * Hides the screen at once without animation, then posts the reopen so the removal is
     * committed first; the reopen runs only while started.
     */
    private fun onSearchRestart(fragment: LocationSearchFragment) {
        hideLocationSearch(false)
        handler.post {
            reopenLocationSearch(fragment)
        }
    }

    private fun reopenLocationSearch(fragment: LocationSearchFragment) {
        if (isStarted) {
            showLocationSearch(fragment.viewModel.isInitialHomeSearch())
        }
    }

    private fun onApplicationPause() {
        if (debugEnabled) {
            log("onApplicationPause()")
        }
        win.onApplicationPause()
    }

    private fun afterWeatherSettingsResult(result: ActivityResultController.ActivityResult) {
        afterWeatherSettings(result)
        val isAfterNativeWindow = result.extras[0] as Boolean
        log("after weather settings, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            onAfterNativeActivityClosed()
        }
    }

    /**
     * Finish listeners are removed before cancelling, so a cancelled task never calls
     * onValidateOngoingNotification.
     */
    private fun cancelValidateOngoingNotificationTask() {
        val task = validateOngoingNotificationTask
        if (task != null) {
            if (OngoingNotificationService.debugEnabled) {
                log("MainFragment.cancelValidateOngoingNotificationTask()")
            }
            task.onFinishSignal.removeAll()
            task.cancel()
            validateOngoingNotificationTask = null
        }
    }

    /**
     * Only an unhandled confirmation leads on to exit handling.
     */
    private fun onBackHandled(handled: Boolean) {
        if (!handled) {
            onExitRequested()
        }
    }

    fun pickPhoto() {
        val intent = ShareIntentHelper.createPhotoPickerIntent()
        activityResultController.startFromFragment(24, this, intent)
    }

    /**
     * A stop less than 600000 ms (ten minutes) ago continues the same session. For example, a stop
     * five minutes ago keeps the count, while no recorded stop (0) or one an hour ago adds 1.
     */
    private fun updateSessionCount() {
        val now = TimeUtil.now()
        val lastStopTime = PrefsStore.activityStopTimestamp
        if (lastStopTime != 0L && now - lastStopTime <= 600000L) {
            return
        }
        val count = PrefsStore.activitySessionCount + 1L
        log("New activity session, count=$count")
        PrefsStore.setActivitySessionCount(count)
    }

    /**
     * The back stack goes first. The exit ad dialog is shown only for free or temporary-unlimited
     * users when exit ads are supported, not in trial, with exit confirmation on, splash ads
     * allowed, a phone in orientation 1 (any orientation off phones), and enough launches unless
     * in development; otherwise the activity's own back runs.
     */
    private fun onExitRequested() {
        ThreadChecks.assertMainThread()
        if (backStackController.goBack()) {
            return
        }
        val orientation = win.context0.resources.configuration.orientation
        val minLaunchCount = YoModel.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        val licenseManager = YoModel.licenseManager
        if (!licenseManager.isFree && !YoModel.billingModel.isTemporaryUnlimitedUser || !AppBuild.areExitAdsSupported() ||
            licenseManager.isTrial || !GeneralOptions.showExitConfirmation || DebugOptions.isSplashAdsDisabled ||
            orientation != 1 && DeviceInfo.instance.isPhone() || PrefsStore.getLaunchCount() < minLaunchCount && !CoreConfig.isDevelopment
        ) {
            (requireActivity() as MainActivity).handleBack()
            return
        }
        exitAdController.openDialog()
    }

    /**
     * Action 9 returns after the update path, and action 11 after the dialog. Action 10 returns
     * before updateUi when it opens the rate page, and every other action, known or not, ends with
     * updateUi.
     */
    private fun handleMenuAction(action: Int) {
        if (action == 9) {
            if (AppBuild.isInAppUpdateSupported()) {
                appUpdateController?.startUpdateSession(0) { error: RsError ->
                    YoModelHelper.openStoreRatePage(requireActivity())
                }
                return
            }
            AppUpdateController.showUpdateDialog(this)
            return
        }
        when (action) {
            1 -> openSubscription(0)
            5 -> {
                // On TV devices a diagnostics dialog is shown before the bug report is sent.
                if (DeviceInfo.instance.isTv()) {
                    var text = "DeviceProfile.isTv=" + DeviceProfile.isTelevision + "\n"
                    text = text + "AndroidUtils.isTv=" + AndroidUtil.isTv(requireContext()) + "\n"
                    val uiModeManager = requireContext().getSystemService("uimode") as UiModeManager
                    text = text + "uiModeManager.currentModeType=" + uiModeManager.currentModeType
                    val dialog = androidx.appcompat.app.AlertDialog.Builder(requireActivity()).create()
                    dialog.setMessage(text)
                    dialog.show()
                }
                win.createBugReportSender().sendDetailedReport()
            }
            10 -> {
                val params = HashMap<String, String>()
                params["name"] = "settings"
                Analytics.instance.logEvent("action", params)
                GeneralOptions.rateClickedGmt = TimeUtil.now()
                if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                    openRateApp()
                    return
                }
                fiveStarDialogController.open()
            }
            7 -> openWallpaperSettings()
            8 -> {
                val consentController = YoModel.ad.consentController as AndroidAdConsentController?
                consentController?.openPrivacyOptions(this)
            }
        }
        if (action == 11) {
            openReportWeatherDialog()
            return
        }
        win.updateUi()
    }

    /**
     * For a URL ending in /123/landscape.yla, the index of landscape.yla minus one lands on the
     * slash, so the trimmed URL ends in /123. Its numeric last segment makes the trimmed URL the
     * id. A non-numeric segment such as abc gives the fixed prefix plus abc, and a URL with no
     * last segment gives null.
     */
    private fun landscapeUrlToId(url: String): String? {
        var result = url
        var index = url.indexOf("landscape.yla")
        if (index != -1) {
            index--
            result = url.substring(0, index)
        }
        val lastPathSegment = Uri.parse(result).lastPathSegment ?: return null
        return try {
            Integer.parseInt(lastPathSegment)
            result
        } catch (e: NumberFormatException) {
            "com.yowindow.$lastPathSegment"
        }
    }

    /**
     * The factory and task start run on the GL thread; the started task is kept so onDestroyView
     * can cancel it.
     */
    private fun createLandscapeImportTask(uri: Uri): Task2 {
        return ThreadSwitchTask(win.glThreadController) {
            val task = LandscapeImportTaskFactory(uri, this@MainFragment).build()
            landscapeLoadTask = task
            task.start()
        }
    }

    /**
     * Stores the insets for later use by hideSystemUi and returns them unchanged.
     */
    private fun onApplyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        windowInsets = insets
        applyWindowInsets()
        return insets
    }

    /**
     * With the remote flag on and review supported, the in-app review runs and falls back to the
     * store page through its callback; otherwise the store page opens directly.
     */
    fun openRateApp() {
        if (YoModel.remoteConfig.getBoolean("in_app_reviews") && isInAppReviewSupported()) {
            val review = checkNotNull(inAppReview)
            review.onActivity(requireActivity()) {
                YoModelHelper.openStoreRatePage(requireActivity())
            }
            return
        }
        YoModelHelper.openStoreRatePage(requireActivity())
    }

    private fun afterCurrentWeatherSettings(result: ActivityResultController.ActivityResult) {
        if (result.data != null) {
            val manager = YoModel.locationManager
            manager.invalidate()
            manager.apply()
        }
        hideSystemUi()
    }

    /**
     * Uses reflection on the platform HttpResponseCache. getInstalled gives null when no cache is
     * installed, and any reflection failure is only reported.
     */
    private fun flushHttpCache() {
        try {
            val cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null)
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache)
            }
        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }
    }

    private fun onGlKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    private fun onOptionsChange() {
        hideSystemUi()
    }

    /**
     * Cutout and keyboard insets are always applied; system bars are added only when neither
     * immersive mode is on. The bottom inset becomes padding only for free users and is otherwise
     * 0, while the splash content always gets it.
     */
    private fun applyWindowInsets() {
        val insets = windowInsets ?: return
        val types = WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
        val visibleInsets = insets.getInsets(if (!isImmersive() && !GeneralOptions.isImmersiveMode()) types or WindowInsetsCompat.Type.systemBars() else types)
        val bottom = visibleInsets.bottom
        win.setInsets(visibleInsets.top, bottom)
        val mainView = requireView().findViewById<View>(R.id.main)
        val paddingBottom = if (YoModel.licenseManager.isFree) visibleInsets.bottom else 0
        mainView.setPadding(visibleInsets.left, mainView.paddingTop, visibleInsets.right, paddingBottom)
        val splashContent = requireView().findViewById<View>(R.id.splash_view_content)
        splashContent.setPadding(visibleInsets.left, splashContent.paddingTop, visibleInsets.right, visibleInsets.bottom)
    }

    /** True once the hosting activity is gone (or the fragment has none). */
    val isActivityDestroyed: Boolean
        get() = activity?.isDestroyed ?: true

    /** The debug builds' action behind the landscape button: the debug menu. */
    fun handleDebugAction() {
        DebugMenu(overflowMenuController).show4()
    }

    /**
     * Requires the search screen to exist; a result with a location id is pushed to the back stack
     * as home or not.
     */
    fun onLocationSearchResult(result: LocationSearchResult) {
        val fragment = checkNotNull(findLocationSearchFragment())
        fragment.viewModel.onResult(result)
        val locationId = result.locationId()
        val isHome = result.isHome()
        if (locationId != null) {
            backStackController.onLocationSelected(locationId, isHome)
        }
        win.updateUi()
    }

    internal fun onLocationSearchResultEvent(result: LocationSearchResult) {
        onLocationSearchResult(result)
    }

    internal fun onPermissionRequest(request: PermissionRequest) {
        askPermissions(AndroidPermissions.locationPermissions(), LocationPermissionResultCallback(request))
    }

    /**
     * The page's position is passed as the openActivity code, for example 9, 12 or 13.
     */
    internal fun onOpenActivityRequest(request: PageState) {
        val args = request.bundle
        openActivity(if (args != null) BundleUtils2.toBundle(args.toMap()) else null, request.position)
    }

    private fun onFileTasksStart(event: TaskEvent) {
        log("FilePurgeManager.runningFileTasks.start")
    }

    /**
     * Throws through AndroidUtil.check if a search screen is already shown; the privacy options
     * flag is given to the new screen.
     */
    private fun showLocationSearch(isInitialHomeSearch: Boolean) {
        AppLog.logFormattedTagged("MainFragment", "showLocationSearch: isInitialHomeSearch=%b ", isInitialHomeSearch)
        AndroidUtil.check(childFragmentManager.findFragmentById(R.id.location_search_fragment) == null, "Already shown")
        val consentController = YoModel.ad.consentController
        val isPrivacyOptionsRequired = consentController != null && consentController.isPrivacyOptionsRequired()
        val fragment = LocationSearchFragment.newInstance(isInitialHomeSearch, isPrivacyOptionsRequired)
        attachLocationSearch(fragment)
        childFragmentManager.beginTransaction().setCustomAnimations(AnimRes.enter, 0).replace(R.id.location_search_fragment, fragment).commit()
    }

    /**
     * A dismiss after disposal is ignored, which leaves the open flag set.
     */
    private fun onReportWeatherDialogDismiss(dialog: ReportWeatherDialog) {
        if (isDisposed()) {
            return
        }
        isReportWeatherDialogOpen = false
        if (dialog.isWeatherSent) {
            showWeatherReportThanks()
        }
    }

    /**
     * Runs from afterAppReady when not paused and from every onResume after that. Purchases are
     * requested only outside watch and debug builds, not for the RuStore billing flow, and only if
     * the store is not PLAY_STORE or the license manager does not ask for RuStore purchases in
     * Play.
     */
    private fun resumeAfterAppReady() {
        if (AppBuild.isBillingSupported()) {
            val billingController = YoModel.billingController ?: throw IllegalStateException("BillingController is null")
                        if (!AppBuild.isWatch() && !AppBuild.isDebugBuild() &&
                (AppBuild.store != StoreType.PLAY_STORE || !YoModel.licenseManager.toCheckRustorePurchasesInPlay)
            ) {
                val service = billingController.service as BillingFlow
                if (service.getId() != BillingIds.rustore()) {
                    val controller = checkNotNull(subscriptionController)
                    controller.requestPurchases2(false)
                }
            }
        }
        if (pendingIntentParams != null) {
            applyIntentParams()
        }
        subscriptionController?.checkSubscriptionChange()
    }

    /**
     * A previous request is reset, then a new one with request code 2 is sent with its rationale;
     * the disabled-guide timestamp is recorded first.
     */
    private fun requestBackgroundLocationPermission(message: String) {
        backgroundLocationRequest?.reset()
        val now = TimeUtil.now()
        GeneralOptions.backgroundLocationDisabledGuide.timestamp = now
        val request = BackgroundLocationPermission(permissionUiController, 2)
        backgroundLocationRequest = request
        request.setRationale(message)
        request.changes.once(backgroundPermissionFinishCallback)
        request.request()
    }

    /**
     * Pairs with onSearchOpened: the search's destroy closes the popup that its view creation
     * counted.
     */
    private fun onSearchClosed() {
        if (debugEnabled) {
            log("MainFragment.onSearchClosed()")
        }
        onAfterNativePopupClosed()
    }

    /**
     * No new-landscapes guide starts while another guide is current.
     */
    private fun showNewLandscapesGuide() {
        val guideController = win.guide as AndroidGuideController
        if (guideController.currentGuide != null) {
            return
        }
        val guide = NewLandscapesGuide(guideController)
        guide.immediate = true
        guideController.startGuide2(guide)
    }

    private fun onSearchOpened() {
        if (debugEnabled) {
            log("MainFragment.onSearchOpened()")
        }
        onBeforeNativeWindowOpen()
    }

    /**
     * Each flag set in onCreateView runs one test, most of them posted or delayed by 1000 ms so
     * they run after afterAppReady has finished.
     */
    private fun runDevelopmentTests() {
        val manager = YoModel.locationManager
        if (testingSubscriptions) {
            CoreConfig.updateDevelopmentMode(CoreConfig.isDevelopment)
            handler.post {
                testSubscription()
            }
        }
        if (testingWidgets) {
            handler.post {
                requireActivity().finish()
            }
        }
        if (testLandscapeCard) {
            handler.post {
                testController.openOceanLandscape()
            }
        }
        if (testingWeatherSettings) {
            handler.post {
                openWeatherSettings()
            }
        }
        if (testingWithTestController) {
            handler.postDelayed({ testController.toggle() }, 1000L)
        }
        if (testingOpenComment) {
            testController.openCommentLandscape()
        }
        if (testingAlarm) {
            overflowMenuController.openAlarmSettings()
        }
        if (testingRadar) {
            handler.postDelayed({ openRadarActivity() }, 1000L)
        }
        if (testingLocationSearch) {
            handler.postDelayed({ openLocationSearch() }, 1000L)
        }
        if (testingLandscapeOrganizer) {
            handler.postDelayed({ win.openLandscapeOrganizer() }, 1000L)
        }
        if (testingLandscapeOrganizerScroll) {
            handler.postDelayed({ testController.openTestLandscape() }, 1000L)
        }
        if (testingEditLandscape) {
            handler.postDelayed({ testEditLandscape(manager) }, 1000L)
        }
    }

    /**
     * Before onRootReady the action is kept and run there; a later call overwrites an earlier
     * waiting one.
     */
    fun openSettingsFromMenu(action: Int) {
        if (!hasAppStarted) {
            pendingMenuAction = action
            return
        }
        handleMenuAction(action)
    }

    private fun testSubscription() {
        if (testingSale) {
            SubscriptionNavigator.startSubscriptionOrStore(requireActivity(), false)
            return
        }
        openSubscription(0)
    }

    private fun findLocationSearchFragment(): LocationSearchFragment? {
        return childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
    }

    /**
     * Only result code -1 with data counts. A landscape update removes the kept organizer, binds
     * the landscape id from the data string to the location, and offers the save dialog when SAF
     * storage is not yet set up.
     */
    private fun onSkyEraserResult(resultCode: Int, data: Intent?) {
        if (data != null && resultCode == -1) {
            GeneralOptions.photo_landscape_made = true
            Analytics.instance.setUserProperty("photo_landscape_made", "true")
            val dataString = data.dataString
            if (data.getBooleanExtra("param_landscape_updated", false)) {
                val landscapeId = checkNotNull(dataString)
                landscapeOrganizerController.onLandscapeUpdated()
                win.saveLandscapeBinding(landscapeId, GeoLandscapeBinding.LOCATION)
                if (StorageHolder.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized()) {
                    win.showSaveLandscapeDialog()
                }
            }
        }
    }

    /**
     * Called from onStart once the app is ready, or from afterAppReady when already started, so it
     * runs once for each start.
     */
    private fun onStartAfterAppReady() {
        log("MainFragment.onStartAfterAppReady()")
        storeController?.start3()
        landscapeOrganizerController.restorePendingOrganizer()
        if (restoreLocationSearch) {
            val fragment = findLocationSearchFragment()
            if (fragment != null) {
                attachLocationSearch(fragment)
                childFragmentManager.beginTransaction().show(fragment).commit()
            }
            restoreLocationSearch = false
        }
    }

    fun openWeatherSettings() {
        log("openWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherSettingsActivity::class.java)
        activityResultController.eventDispatcher.once { result ->
            afterWeatherSettingsResult(result)
        }
        activityResultController.launchFromFragment(this, intent)
    }

    private fun onStopAfterAppReady() {
        storeController?.stop()
    }

    override fun canGoBack(): Boolean {
        if (debugEnabled) {
            log("MainFragment.onBackPressed()")
        }
        // Before the app is ready, back is left to the activity. Afterwards handlers are tried in
        // this order: alarm, test panel, landscape editor, search, organizer
        // controller, then the window. Back is always reported as consumed; exit is decided in
        // onBackHandled.
        if (!isAppReady) {
            return false
        }
        val alarm = alarmController
        if (alarm != null && alarm.onBackPressed()) {
            return true
        }
        val testFragment = childFragmentManager.findFragmentById(R.id.test_fragment_container)
        if (testFragment != null && testFragment.isVisible) {
            testController.toggle()
            return true
        }
        val editFragment = childFragmentManager.findFragmentById(R.id.landscape_edit_fragment) as? YoFragment
        if (editFragment != null && editFragment.isBackHandled()) {
            return true
        }
        val searchFragment = childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
        if (searchFragment != null && searchFragment.isBackHandled()) {
            return true
        }
        if (landscapeOrganizerController.handleBackPressed()) {
            return true
        }
        win.confirmExit { handled: Boolean ->
            onBackHandled(handled)
        }
        return true
    }

    /**
     * A parse error only shows a toast; the params are still stored and the intent still
     * processed.
     */
    override fun handleIntent(intent: Intent) {
        val startTime = System.currentTimeMillis()
        if (debugEnabled) {
            log("MainFragment.onNewIntent(), action=" + intent.action)
        }
        requireActivity().intent = intent
        val params = ActivityIntentParser()
        try {
            params.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, LocalizedStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        pendingIntentParams = params
        processIntent(intent)
        win.handleIntent(intent)
        val endTime = System.currentTimeMillis()
        if (debugEnabled) {
            log("MainFragment.onCreateView(), ms=" + (endTime - startTime))
        }
    }

    /**
     * Replays a menu action deferred by openSettingsFromMenu and resets the marker to -1.
     */
    override fun onRootReady() {
        if (debugEnabled) {
            log("MainFragment.onPostResume()")
        }
        hasAppStarted = true
        val action = pendingMenuAction
        if (action != -1) {
            handleMenuAction(action)
            pendingMenuAction = -1
        }
    }

    /**
     * Only stored here.
     */
    override fun onVisibilityChanged(hasFocus: Boolean) {
        this.hasWindowFocus = hasFocus
    }

    /**
     * Nothing is launched if no photo URI or no camera intent is available; the URI is stored
     * before launch for takePictureResultListener.
     */
    fun takePicture() {
        val uri = CameraPhotoHelper.createCameraPhotoUri(requireContext())
        if (uri != null) {
            val intent = TakePictureIntents.create(requireActivity(), uri)
            if (intent != null) {
                lastTakePictureUri = uri.toString()
                activityResultController.startFromFragment(26, this, intent)
            }
        }
    }

    fun openSubscription(source: Int) {
        openSubscriptionActivity(source)
    }

    /**
     * The close listener removes itself, so each open gets one onAfterNativePopupClosed to balance
     * its onBeforeNativeWindowOpen.
     */
    fun openHelp() {
        helpController.onClose().add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                helpController.onClose().remove(this)
                onAfterNativePopupClosed()
            }
        })
        log("openHelp(), before native-window open")
        onBeforeNativeWindowOpen()
        helpController.open()
    }

    /**
     * Watch builds only add the immersive flag. Otherwise the insets are reapplied, then either
     * the insets controller hides the system bars in immersive mode or the legacy flags are set on
     * the content layout.
     */
    fun hideSystemUi() {
        val window = requireActivity().window
        if (AppBuild.isWatch()) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
            return
        }
        applyWindowInsets()
        ThreadChecks.assertMainThread()
        if (CoreConfig.isImmersiveMode) {
            val controller = WindowInsetsControllerCompat(window, mainContentLayout)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.setSystemBarsBehavior(2)
            return
        }
        // Legacy system UI flags: 5380 hides the status bar with sticky immersive layout, 5894 also hides navigation
        var flags = if (isImmersive()) 5380 else 0
        if (GeneralOptions.isImmersiveMode()) {
            flags = 5894
        }
        if (AppBuild.isImmersiveSticky()) {
            flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
        mainContentLayout.systemUiVisibility = flags
    }

    /**
     * Tablets get the dialog-style card. It is started through the activity with code 28, not
     * through activityResultController.
     */
    fun openLandscapeCard(bundle: ParamsBundle) {
        val activity = requireActivity()
        val intent = if (DeviceInfo.instance.isTablet()) {
            Intent(activity, LandscapeCardDialogActivity::class.java)
        } else {
            Intent(activity, LandscapeCardActivity::class.java)
        }
        intent.putExtras(BundleUtils2.toBundle(bundle.toMap()))
        activity.startActivityForResult(intent, 28)
    }

    /**
     * Does nothing if search is already shown; with no home location the search opens as an
     * initial home search.
     */
    fun openLocationSearch(isInitialHomeSearch: Boolean = false) {
        val fragment = findLocationSearchFragment()
        if (fragment != null) {
            info("MainFragment", "openLocationSearch: already openned")
            return
        }
        showLocationSearch(YoModel.locationManager.findHomeLocationId() == null || isInitialHomeSearch)
    }

    /**
     * Request code 19 sends the result to settingsResultListener, which closes the counted window.
     */
    fun openOptionsActivity() {
        if (debugEnabled) {
            log("MainFragment.openOptionsActivity()")
        }
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, SettingsActivity::class.java)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        activityResultController.startFromFragment(19, this, intent)
    }

    /**
     * The home location uses the geo location; otherwise NaN marks a missing point and the current
     * location info's coordinates are used, which must exist. The one-shot listener closes the
     * counted window.
     */
    fun openRadarActivity() {
        log("openRadarActivity(), before native-window open")
        onBeforeNativeWindowOpen()
        GeneralOptions.markFeatureSeen("radar")
        GeneralOptions.radarLastUseTimestamp = TimeUtil.now()
        val location = win.sceneModel.location
        val manager = YoModel.locationManager
        var latitude: Double
        var longitude: Double
        if (location.isHomeSelectedNow()) {
            val geoLocation = manager.geoLocation
            latitude = geoLocation.latitude
            longitude = geoLocation.longitude
        } else {
            latitude = Double.NaN
            longitude = Double.NaN
        }
        if (latitude.isNaN()) {
            val point = checkNotNull(requireLocationInfo().coordinates)
            latitude = point.latitude
            longitude = point.longitude
        }
        val intent = Intent(context, RadarActivity::class.java)
        intent.putExtras(RadarArgsFactory.createArgs(latitude, longitude, location.getActiveId()))
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        activityResultController.eventDispatcher.once { result ->
            onRadarClosed(result)
        }
        activityResultController.launchFromFragment(this, intent)
    }

    fun hideProgress() {
        progressView.visibility = View.GONE
    }

    fun openWallpaperSettings() {
        openLiveWallpaperChooser()
    }

    /**
     * Returns early after disposal and throws on a second call. Then it sets isAppReady and pushes
     * any windows opened earlier to win before the start, pause and resume steps below.
     */
    fun afterAppReady() {
        info("MainFragment", "afterAppReady")
        if (isDisposed()) {
            return
        }
        if (isAppReady) {
            throw IllegalStateException("App already started")
        }
        isAppReady = true
        if (childWindowCount != 0) {
            win.setChildWindowCount(childWindowCount)
        }
        statisticsController.trackAppSettings()
        afterAppReadyHook()
        YoAlarmInitReceiver.init(activity)
        val info = checkNotNull(win.sceneModel.location.getMainInfo())
        setLocationInfo(info)
        val launchCount = PrefsStore.getLaunchCount() + 1L
        PrefsStore.setLaunchCount(launchCount)
        Analytics.instance.setUserProperty("launch_count", "" + launchCount)
        fpsViewController = FpsViewController(this)
        fpsViewController.start()
        hideSystemUiTimer.start()
        exitAdController.start()
        val appView = win.androidGlView
        appView.glSurfaceView.onTouch.add(glTouchListener)
        if (AndroidUtil.isKeyboardDevice()) {
            appView.glSurfaceView.setOnKeyListener(glKeyListener)
        }
        if (AppBuild.isBillingSupported()) {
            val controller = SubscriptionDialogController(this)
            subscriptionController = controller
            controller.registerSubscriptionListener()
        }
        // Catch-up for lifecycle calls that happened before the app was ready: a missed onStart
        // runs now, and a paused fragment with no child windows gets the application pause.
        if (isStarted) {
            onStartAfterAppReady()
        }
        if (isPaused()) {
            if (childWindowCount == 0) {
                onApplicationPause()
            }
        } else {
            resumeAfterAppReady()
        }
        onOptionsChange()
        YoModel.options.onChange.add(optionsChangeListener)
        // The held intent is handled first; only if it was not handled, and with no onboarding,
        // immersive or presentation mode, does the first guide start.
        val intent = pendingIntent
        val handled: Boolean
        if (intent != null) {
            handled = afterAppReadyHandleIntent(intent)
            pendingIntent = null
        } else {
            handled = false
        }
        if (!handled && (requireActivity() as MainActivity).onboardingFlow == null && !CoreConfig.isImmersiveMode && !CoreConfig.isPresentationMode) {
            win.guide.startFirstGuide2()
        }
        // The stored result is replayed with isAfterNativeWindow false, so its listeners do not
        // close a window.
        val result = appReadyActivityResult
        if (result != null) {
            handleActivityResult(result.requestCode, result.resultCode, result.data, false)
        }
        // Applies an organizer result that came before the app was ready.
        landscapeOrganizerController.applyPendingResult()
        testController.onStart()
        if (CoreConfig.isDevelopment) {
            val task = FilePurgeManager.runningFileTasks()
            task.onStartSignal.add(fileTasksStartCallback)
            task.onFinishSignal.add(fileTasksFinishListener)
        }
        // An alarm that started before ready is handed over now and cleared.
        val alarm = pendingResult
        if (alarm != null) {
            alarmController?.handleAlarmInstance(alarm)
            pendingResult = null
        }
        if (AppBuild.store == StoreType.HUAWEI) {
            appUpdateController?.startUpdateSession(0) { error: RsError ->
                onHuaweiUpdateCheck(error)
            }
        }
        if (CoreConfig.isDevelopment) {
            runDevelopmentTests()
        }
        fiveStarDialogController.setMinStars(YoModel.remoteConfig.getLongParameter("five_star_trick_min_stars").toInt())
    }

    fun askPermissions(permissions: Array<String>, callback: PermissionCallback) {
        permissionUiController.requestPermissionsWithCallback(2, permissions, callback)
    }

    /**
     * In presentation or immersive mode, back is sent to that mode's controller on the GL thread
     * and reported as handled.
     */
    fun handleModeBack(): Boolean {
        if (CoreConfig.isPresentationMode) {
            win.glThreadController.post((object : Action {
                override fun run() {
                    win.presentationController().onBack()
                }
            })::run)
            return true
        }
        if (CoreConfig.isImmersiveMode) {
            win.glThreadController.post {
                win.immersiveController().onBackPressed()
            }
            return true
        }
        return false
    }

    /**
     * The one-shot listener closes the window counted by onBeforeNativeWindowOpen when the alert
     * screen returns.
     */
    fun openWeatherAlert(abstractId: String, alertId: String) {
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherAlertActivity::class.java)
        intent.putExtra("abstractId", abstractId)
        intent.putExtra("alertId", alertId)
        activityResultController.eventDispatcher.once {
            onAfterNativeActivityClosed()
        }
        activityResultController.launchFromFragment(this, intent)
    }

    fun openWeatherAlerts(abstractId: String) {
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherAlertListActivity::class.java)
        intent.putExtra("abstractId", abstractId)
        activityResultController.eventDispatcher.once {
            onAfterNativeActivityClosed()
        }
        activityResultController.launchFromFragment(this, intent)
    }

    /**
     * The count is not lowered here: the flag makes the following onResume lower it, after that
     * resume has checked childWindowCount. Throws if the GL side is not active.
     */
    fun onAfterNativeActivityClosed() {
        log("onAfterNativeActivityClosed()")
        if (!win.isGlActive) {
            throw RuntimeException("gl thread is not ready")
        }
        isChildWindowClosing = true
        win.resumeAfterNativeWindow()
    }

    /**
     * Popups do not pause this fragment, so the count is lowered at once. Throws if the GL side is
     * not active.
     */
    fun onAfterNativePopupClosed() {
        log("onAfterNativePopupClosed()")
        if (!win.isGlActive) {
            throw RuntimeException("gl thread is not ready")
        }
        childWindowCount--
        win.resumeAfterNativeWindow()
    }

    /**
     * Ignored after disposal. Before the app is ready, only the count rises, and afterAppReady
     * passes it to win.
     */
    fun onBeforeNativeWindowOpen() {
        log("onBeforeNativeWindowOpen()")
        if (!isDisposed()) {
            childWindowCount++
            if (isAppReady) {
                win.pauseForNativeWindow()
            }
        }
    }

    /**
     * Stores the callback before launching with code 25, which handleActivityResult routes to
     * onSkyEditorResult.
     */
    fun openSkyEditor(landscapeId: String, callback: () -> Unit) {
        val uri = Uri.parse(landscapeId)
        val intent = SkyEraserLauncher.createIntent(requireContext(), uri, bundleOf("EXTRA_SCREEN" to EditorScreen.SKY_EDITOR.id))
        editLandscapeSkyCallback = callback
        activityResultController.startFromFragment(25, this, intent)
    }

    /**
     * Request code 3.
     */
    fun requestStoragePermission(callback: PermissionCallback) {
        permissionUiController.requestPermissionsWithCallback(3, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), callback)
    }

    fun setLocationInfo(value: LocationInfo) {
        ThreadChecks.assertMainThread()
        currentLocationInfo = value
    }

    /**
     * Before the app is ready only the last result is kept, for afterAppReady.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (debugEnabled) {
            log("MainFragment.onActivityResult(), requestCode=$requestCode")
        }
        if (isAppReady) {
            handleActivityResult(requestCode, resultCode, data, true)
            return
        }
        if (appReadyActivityResult != null) {
            warn("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten")
        }
        appReadyActivityResult = ActivityResult(requestCode, resultCode, data)
    }

    /**
     * The new width is only known after layout, so a global layout listener waits until the width
     * differs, removes itself, hides the system UI and fires layoutChangeSignal.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val newOrientation = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (orientation != newOrientation) {
            orientation = newOrientation
            val viewTreeObserver = requireView().viewTreeObserver
            val width = requireView().width
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (requireView().width != width) {
                        requireView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                        hideSystemUi()
                        layoutChangeSignal.fire()
                    }
                }
            })
        }
    }

    /**
     * On re-creation a surviving search fragment is hidden and marked for restore; it is shown
     * again in onStartAfterAppReady after being reattached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            lastTakePictureUri = savedInstanceState.getString("param_last_take_picture_uri")
        }
        savedState = savedInstanceState
        isFirstCreate = savedInstanceState == null
        val activity = requireActivity()
        if (activity is MainActivity) {
            setPaused(activity.isPaused)
        }
        // onDestroy cancels the consent load; a new main screen asks again.
        YoModel.ad.consentController?.load()
        if (!isFirstCreate) {
            val fragment = findLocationSearchFragment()
            restoreLocationSearch = fragment != null
            if (fragment != null) {
                childFragmentManager.beginTransaction().hide(fragment).commit()
            }
        }
        AppGraph.instance.inject(this)
        if (inAppReview == null) {
            inAppReview = HostApp.hostServices.createReviewService()
        }
    }

    /**
     * The launch intent's test extras are read before the view is inflated. A startup error, a
     * native load failure or a missing resource shows a dialog and returns the bare view without
     * creating win or the controllers.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (debugEnabled) {
            log("MainFragment.onCreateView(), action=" + requireActivity().intent.action)
        }
        val intent = requireActivity().intent
        testingWidgets = intent.getBooleanExtra("testing_widgets", false)
        testingSubscriptions = intent.getBooleanExtra("testing_subscriptions", false)
        testingSale = intent.getBooleanExtra("testing_sale", false)
        testLandscapeCard = intent.getBooleanExtra("test_landscape_card", false)
        testingWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false)
        testingWithTestController = intent.getBooleanExtra("testing_with_test_controller", false)
        testingOpenComment = intent.getBooleanExtra("testing_open_comment", false)
        testingAlarm = intent.getBooleanExtra("testing_alarm", false)
        testingRadar = intent.getBooleanExtra("testing_radar", false)
        testingLocationSearch = intent.getBooleanExtra("testing_location_search", false)
        testingLandscapeOrganizer = intent.getBooleanExtra("testing_landscape_organizer", false)
        testingLandscapeOrganizerScroll = intent.getBooleanExtra("testing_landscape_organizer_scroll", false)
        testingEditLandscape = intent.getBooleanExtra("testing_edit_landscape", false)
        val startTime = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.mobile_root_fragment, container, false)
        if (intent.getBooleanExtra("development", false)) {
            CoreConfig.isDevelopment = true
        }
        DeviceProfile.setTelevisionMode(false)
        requireActivity().window.setBackgroundDrawable(null)
        val initError = HostApp.startupError
        if (initError != null) {
            showLaunchError(initError)
            return view
        }
        if (RsSystemContext.nativeLoadFailed) {
            ResourceErrorDialog.create(requireActivity(), "rslib").show()
            CrashReporter.recordException(RuntimeException("Rslib load error reported"))
            return view
        }
        val missingResource = RsSystemContext.statusMessage
        if (missingResource != null) {
            ResourceErrorDialog.create(requireActivity(), missingResource).show()
            CrashReporter.recordException(RuntimeException("Resource NOT found dialog shown"))
            return view
        }
        val count = onCreateViewCount + 1
        onCreateViewCount = count
        if (count > 1) {
            warn("MainFragment.onCreate() called more than 1 time, count=$count")
        }
        progressView = view.findViewById(R.id.progress_view)
        helpController = HelpController(this)
        val store = AppBuild.store
        if (store != StoreType.HUAWEI) {
            dynamicLinkController = DynamicLinkController(this)
        }
        overflowMenuController = OverflowMenuController(this)
        shareController = ShareController(this)
        fiveStarDialogController = FiveStarDialogController(this)
        if (AppBuild.store != StoreType.HUAWEI) {
            storeController = AppIndexController(this)
        }
        if (AppBuild.isAlarmSupported()) {
            alarmController = MainAlarmController(this)
        }
        statisticsController = ExternalLinkTracker()
        exitAdController = ExitAdController(this)
        testController = TestController(this)
        permissionUiController = PermissionUiController(this)
        activityResultController = ActivityResultController()
        // Each request code has one fixed listener; code 20 is added later by
        // attachLocationSearch.
        activityResultController.addListener(19, settingsResultListener)
        activityResultController.addListener(21, locationPropertiesResultListener)
        activityResultController.addListener(22, skyEraserResultListener)
        activityResultController.addListener(23, subscriptionResultListener)
        activityResultController.addListener(24, pickPhotoResultListener)
        activityResultController.addListener(26, takePictureResultListener)
        activityResultController.addListener(27, extraResultListener)
        if (AppBuild.store == StoreType.HUAWEI || !CoreConfig.isDevelopment || AppBuild.isDebugBuild()) {
            appUpdateController = AppUpdateController(this)
        }
        landscapeOrganizerController = LandscapeOrganizerController(this)
        landscapeCardController = LandscapeCardController(landscapeOrganizerController)
        landscapeCardController.landscapeOrganizerController = landscapeOrganizerController
        // With saved state the organizer controller rebinds to a surviving organizer fragment.
        if (savedInstanceState != null) {
            landscapeOrganizerController.onViewRestored()
        }
        val contentLayout = view.findViewById<RelativeLayout>(R.id.main_content)
        mainContentLayout = contentLayout
        // The intent is processed only on first creation; on re-creation it is not processed
        // again.
        if (isFirstCreate) {
            processIntent(intent)
        }
        val params = ActivityIntentParser()
        try {
            params.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, LocalizedStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        // The GL view and app-ready callbacks are added to win before win.start() and before the
        // preload task starts.
        win = MainScreenController(this, view)
        win.attachTo(contentLayout)
        win.pendingStartOptions = params
        win.onGlViewCreated.add(glViewCreatedCallback)
        win.onAppReady.add(appReadyCallback)
        win.handleIntent(intent)
        win.start()
        val loadTask = checkNotNull(win.preloadTask)
        loadTask.start()
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.configEvent.add(mainActivityEventListener)
        }
        orientation = requireContext().resources.configuration.orientation
        activity.volumeControlStream = 3
        // Created here and started in afterAppReady.
        hideSystemUiTimer = RsTimer(5000L, 1)
        hideSystemUiTimer.onTick.add(hideSystemUiTimerListener)
        backStackController = BackStackController(win)
        val locationId = params.label
        // A location from the launch intent is pushed onto the back stack.
        if (locationId != null) {
            backStackController.selectLocation(locationId, false)
        }
        // The insets listener is installed only in edge-to-edge mode, and navigation bar contrast
        // is turned off from SDK 29.
        if (EdgeToEdgeUtil.isEnabled(requireContext())) {
            if (Build.VERSION.SDK_INT >= 29) {
                requireActivity().window.isNavigationBarContrastEnforced = false
            }
            ViewCompat.setOnApplyWindowInsetsListener(view) { insetsView, insets ->
                onApplyInsets(insetsView, insets)
            }
        }
        val endTime = App.currentTimeMs()
        if (debugEnabled) {
            log("MainFragment.onCreateView(), ms=" + (endTime - startTime))
        }
        return view
    }

    /**
     * Releases a held alarm wake lock and cancels the consent load; onCreate of the next instance
     * loads consent again.
     */
    override fun onDestroy() {
        val activity = requireActivity()
        if (activity is MainActivity) {
            if (activity.isAlarmWakeLockHeld()) {
                activity.releaseAlarmWakeLock()
            }
        }
        val consentController = YoModel.ad.consentController as AndroidAdConsentController?
        val task = consentController?.loadTask()
        task?.cancel()
        setDisposed(true)
        if (debugEnabled) {
            log("MainFragment.onDestroy()")
        }
        super.onDestroy()
    }

    /**
     * Marks the fragment disposed first, so posted work that checks isDisposed stops. Then it
     * unhooks win callbacks and releases controllers; parts created only after app ready are
     * released only if it was reached.
     */
    override fun onDestroyView() {
        setDisposed(true)
        if (debugEnabled) {
            log("MainFragment.onDestroyView()")
        }
        win.onGlViewCreated.remove(glViewCreatedCallback)
        win.onAppReady.remove(appReadyCallback)
        PrefsStore.setAppDestroyTimestamp(TimeUtil.now())
        helpController.dispose()
        dynamicLinkController = null
        win.guide.dispose()
        widgetController?.dispose()
        widgetController = null
        hideSystemUiTimer.onTick.remove(hideSystemUiTimerListener)
        overflowMenuController.dispose()
        shareController.dispose()
        fiveStarDialogController.dispose()
        storeController?.dispose()
        storeController = null
        alarmController?.dispose()
        permissionUiController.reset()
        activityResultController.release()
        statisticsController.reset()
        if (isAppReady) {
            fpsViewController.dispose()
        }
        exitAdController.dispose()
        subscriptionController?.unregisterSubscriptionListener()
        subscriptionController = null
        appUpdateController?.dispose()
        appUpdateController = null
        if (isAppReady) {
            YoModel.options.onChange.remove(optionsChangeListener)
        }
        if (CoreConfig.isDevelopment) {
            val task = FilePurgeManager.runningFileTasks()
            task.onStartSignal.remove(fileTasksStartCallback)
            task.onFinishSignal.remove(fileTasksFinishListener)
        }
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.configEvent.remove(mainActivityEventListener)
        }
        // GL listeners are removed only while the GL side is active, and the location listeners
        // only if they were registered; the main info is stored once more before unhooking.
        if (win.isGlActive) {
            val appView = win.androidGlView
            val glView = appView.glSurfaceView
            val contentLayout = requireView().findViewById<RelativeLayout>(R.id.main_content)
            glView.onTouch.remove(glTouchListener)
            glView.setOnKeyListener(null)
            contentLayout.removeView(glView)
            if (listenersRegistered) {
                win.glThreadController.dispose()
                val location = win.sceneModel.location
                val info = checkNotNull(location.getMainInfo())
                setLocationInfo(info)
                location.dispatcher.remove(locationChangeListener)
                appView.screen.landscapeView().input().onTap.remove(screenEventListener)
            }
        }
        win.dispose()
        val task = landscapeLoadTask
        if (task != null) {
            if (task.isRunning) {
                task.cancel()
            }
            landscapeLoadTask = null
        }
        cancelValidateOngoingNotificationTask()
        backStackController.dispose()
        // The organizer controller unbinds last, after win is disposed.
        landscapeOrganizerController.onDestroyView()
        super.onDestroyView()
    }

    /**
     * The application pause runs only when the app is ready and no native window is open;
     * otherwise the window is already paused for that window.
     */
    override fun onPause() {
        super.onPause()
        if (debugEnabled) {
            log("MainFragment.onPause()")
        }
        setPaused(true)
        hasAppStarted = false
        if (::win.isInitialized) {
            win.onPause()
            if (isAppReady) {
                alarmController?.pauseAlarm()
                if (childWindowCount == 0) {
                    onApplicationPause()
                }
                flushHttpCache()
            }
        }
    }

    /**
     * Results are passed on only when a pending or default callback exists for that request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (!permissionUiController.hasPendingCallback(requestCode) && !permissionUiController.hasDefaultCallback(requestCode)) {
            return
        }
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The application resume runs only with no child windows counted, before a closed activity's
     * count is lowered. For example, settings raise the count to 1; on return onActivityResult
     * sets the closing flag, then onResume sees 1, skips the resume and lowers the count to 0.
     */
    override fun onResume() {
        if (debugEnabled) {
            log("MainFragment.onResume(), childWindowCount=$childWindowCount, isChildWindowClosing=$isChildWindowClosing")
        }
        super.onResume()
        setPaused(false)
        if (childWindowCount == 0) {
            win.onApplicationResume()
        }
        if (isChildWindowClosing) {
            isChildWindowClosing = false
            childWindowCount--
        }
        hideSystemUi()
        if (::win.isInitialized) {
            win.onResume()
            if (isAppReady) {
                resumeAfterAppReady()
            }
            if (pendingShare) {
                pendingShare = false
                shareController.share()
            }
            appUpdateController?.checkForUpdates()
        }
        onResumeEvent.fire()
    }

    /**
     * Only the pending camera URI is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val uri = lastTakePictureUri
        if (uri != null) {
            outState.putString("param_last_take_picture_uri", uri)
        }
    }

    /**
     * Alarm events are received only while started. Session counting uses the previous stop time,
     * and the radar load is remote-config gated and skipped if the fragment is disposed by the
     * time the model loads.
     */
    override fun onStart() {
        if (AppBuild.isAlarmSupported()) {
            val alarms = HostApp.getAlarmController()
            alarms.onAlarmStarted.add(alarmStartedListener)
            alarms.isForeground = true
        }
        val startTime = System.currentTimeMillis()
        super.onStart()
        isStarted = true
        updateSessionCount()
        if (isAppReady) {
            onStartAfterAppReady()
        }
        win.onStart()
        HostApp.loadModelThen(object : Action {
            override fun run() {
                if (!isDisposed()) {
                    if (YoModel.remoteConfig.getBoolean("radar_load_caps_on_main_window_open")) {
                        YoModel.radar.load()
                    }
                }
            }
        })
        val endTime = System.currentTimeMillis()
        if (debugEnabled) {
            log("MainFragment.onStart(), ms=" + (endTime - startTime))
        }
    }

    /**
     * The stop time is saved for updateSessionCount; a held pending alarm is dropped and the
     * current one silenced.
     */
    override fun onStop() {
        PrefsStore.setActivityStopTimestamp(TimeUtil.now())
        if (AppBuild.isAlarmSupported()) {
            val alarms = HostApp.getAlarmController()
            alarms.isForeground = false
            alarms.onAlarmStarted.remove(alarmStartedListener)
        }
        pendingResult = null
        if (debugEnabled) {
            log("MainFragment.onStop()")
        }
        isStarted = false
        if (isAppReady) {
            onStopAfterAppReady()
        }
        if (::win.isInitialized) {
            win.onStop()
        }
        alarmController?.silenceAlarm()
        super.onStop()
    }

    /**
     * Starts the five-second ongoing notification check for each created view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startValidateOngoingNotificationTask()
    }

    fun share() {
        shareController.share()
    }

    /**
     * Immersive means edge-to-edge with the HUD hidden.
     */
    fun isImmersive(): Boolean {
        return isEdgeToEdge() && !UiOptions.hud.isVisible
    }

    fun isEdgeToEdge(): Boolean {
        return EdgeToEdgeUtil.isEnabled(requireContext())
    }

    fun showProgress() {
        progressView.visibility = View.VISIBLE
        progressView.setText(LocalizedStrings.get("Please wait..."))
    }

    /**
     * Main thread only; throws until a location info has been set.
     */
    fun requireLocationInfo(): LocationInfo {
        ThreadChecks.assertMainThread()
        return checkNotNull(currentLocationInfo)
    }

    /**
     * A copy of an activity result kept until the app is ready.
     */
    inner class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)

    companion object {
        /**
         * Turns on the lifecycle and result logs throughout this class.
         */
        @JvmField
        var debugEnabled: Boolean = false
    }
}
