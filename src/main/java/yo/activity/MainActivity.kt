/*
 * Hosts the app's main screen. It picks the first fragment (the TV root, location onboarding or
 * the main fragment) and forwards back presses, new intents, focus changes, post-resume and
 * permission results to the current screen or to helpers. It also fires the pause, resume, key and
 * configuration signals. When it is not the task root it finishes at once and, unless an alarm
 * started it, relaunches itself in a cleared task; finishingEarly then stops createFragment and
 * onBeforeDestroy from treating it as a real launch. Alarm launches wake the screen and take a
 * wake lock that this instance must release, and a process-wide instance counter checks at the
 * last destroy that no lock is still held.
 */
package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import rs.core.CoreConfig
import rs.core.android.PermissionUtil
import rs.core.android.assertCondition
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.mpLog
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.lib.AppLog
import rs.lib.DeviceProfile
import rs.lib.android.util.ContextUtils
import rs.lib.android.util.IntentExtrasCopier
import rs.lib.pixi.NativeKeyEvent
import yo.activity.onboarding.LocationOnboardingController
import yo.alarm.lib.FullWakeLockHolder
import yo.app.R
import yo.core.AppBuild
import yo.core.options.PrefsStore
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.permission.PermissionUiController
import yo.os.resources.RawIds
import yo.tv.TvRootFragment
import yo.ui.YoActivity
import yo.ui.util.WindowWakeHelper

class MainActivity : YoActivity(HostApp.readinessProvider, R.id.dock) {
    @JvmField
    var configEvent: FunctionSignal<ConfigurationChangeEvent> = FunctionSignal()
    private val pauseEvent: FunctionSignal<Any?> = FunctionSignal()
    private val resumeEvent: FunctionSignal<Any?> = FunctionSignal()
    @JvmField
    var keyEvent: FunctionSignal<NativeKeyEvent> = FunctionSignal()
    private var destroyed = false
    private var finishingEarly = false
    var onboardingFlow: LocationOnboardingController? = null
        private set
    /**
     * Starts true, so the first onResume flips it and fires resumeEvent; handleBack reads it to
     * finish instead of running the default back handling.
     */
    var isPaused: Boolean = true
        private set
    /**
     * The holder is one shared object, so isAlarmWakeLockHeld and the leak check see locks taken
     * by any instance, while holdsAlarmWakeLock tracks only this instance's.
     */
    private val wakeLock: FullWakeLockHolder = FullWakeLockHolder
    private var holdsAlarmWakeLock = false
    val permissionHelper: PermissionUiController

    init {
        hideSystemUi = false
        permissionHelper = PermissionUiController(this)
    }

    /**
     * Returns null after onBeforeDestroy, so callbacks arriving late find no screen.
     */
    private fun getCurrentScreen(): MainFragmentBase? {
        return if (destroyed) {
            null
        } else {
            currentFragment as MainFragmentBase?
        }
    }

    override fun onCreateBefore(savedInstanceState: Bundle?) {
        if (DeviceProfile.isTelevision) {
            setTheme(R.style.YoTvTheme)
        }
        processIntent(intent)
        // With fullscreen support the window draws behind the system bars with a transparent
        // status bar; below SDK 30 the layout flags are set by hand, and on SDK 28 and up the
        // display cutout mode is set too.
        if (ContextUtils.hasFullscreenSupport(this)) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            if (Build.VERSION.SDK_INT < 30) {
                window.decorView.systemUiVisibility = 1280
                if (AppBuild.usesLegacyInsets()) {
                    val decorView = window.decorView
                    decorView.systemUiVisibility = decorView.systemUiVisibility or 2048
                }
            }
            window.statusBarColor = 0
            if (Build.VERSION.SDK_INT >= 28) {
                window.attributes.layoutInDisplayCutoutMode = 1
            }
        }
        // finishingEarly makes createFragment return null and stops onBeforeDestroy from setting
        // freshLaunch.
        val taskRoot = isTaskRoot
        val isFromAlarm = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == intent.action
        // An alarm launch that isn't the task root just returns: there is no relaunch and no wake
        // lock, and createFragment then returns null.
        if (!taskRoot) {
            this.finishingEarly = true
            if (!isFromAlarm) {
                // Not the task root: relaunch in a cleared task, carrying the extras over
                AppLog.logDebugMessage("MainActivity.onCreateBefore(): + ${intent}")
                AppLog.logDebugMessage("MainActivity.onCreateBefore(): finishing ... ")
                val dataUri = intent.data
                if (dataUri != null) {
                    try {
                        // A failed grant is printed and sent to the crash reporter, and the
                        // relaunch still goes ahead.
                        grantUriPermission(packageName, dataUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        CrashReporter.recordException(exception)
                    }
                }
                finish()
                // The new intent names only this class and gets copied extras, so the original
                // action and data uri are not carried over.
                val restartIntent = Intent(this, MainActivity::class.java)
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                IntentExtrasCopier.copyExtras(intent, restartIntent)
                startActivity(restartIntent)
                return
            }
            return
        }
        // Only a task-root launch gets here; acquireAlarmWakeLock sets holdsAlarmWakeLock so that
        // onBeforeDestroy releases the lock.
        freshLaunch = false
        if (isFromAlarm) {
            acquireAlarmWakeLock()
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment? {
        if (finishingEarly) {
            return null
        }
        val startFragment = createStartFragment()
        mpLog("MainActivity", "createFragment: $startFragment")
        return startFragment
    }

    private fun processIntent(intent: Intent) {
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.main_activity)
        AppLog.logFormattedIfEnabled("MainActivity", "onCreateContent: ourInstanceCounter=$instanceCounter")
        // The counter lives in the companion object, so it counts instances across the process.
        // onBeforeDestroy decrements it and checks the wake lock at zero.
        instanceCounter++
        if (CoreConfig.devCommandsEnabled && intent.getBooleanExtra("DEV_DC_ENABLED", false)) {
            AppLog.logTagged("MainActivity", "onCreateContent: DEV_DC_ENABLED!")
            CoreConfig.devModeOn = true
            AppLog.logInfo = true
        }
    }

    override fun onBeforeDestroy() {
        AppLog.logTagged("MainActivity", "onBeforeDestroy: ourInstanceCounter=$instanceCounter")
        // The counter drops first so the check below sees zero when this was the last instance;
        // the lock this instance took is released before that check, so only a lock left by
        // someone else can trip it.
        instanceCounter--
        if (holdsAlarmWakeLock && wakeLock.isWakeLockHeld()) {
            wakeLock.releaseWakeLock()
            holdsAlarmWakeLock = false
        }
        if (instanceCounter == 0 && wakeLock.isWakeLockHeld()) {
            if (CoreConfig.failOnWakeLockLeak) {
                throw IllegalStateException("Wake lock NOT released")
            }
            CrashReporter.recordException(IllegalStateException("Wake lock NOT released"))
        }
        // From here getCurrentScreen returns null, so late callbacks reach no fragment.
        destroyed = true
        if (!finishingEarly) {
            freshLaunch = true
        }
        releaseOnboarding()
    }

    private fun showHome() {
        replaceFragment(MainFragment())
    }

    private fun createStartFragment(): Fragment {
        if (DeviceProfile.isTelevision) {
            return TvRootFragment()
        }
        val mainModel = YoModel
        val locationManager = mainModel.locationManager
        // Onboarding shows only if it was never seen, location permission is missing, the device
        // is online, remote config enables it and no location is known yet; if any condition
        // fails, MainFragment is used.
        val isOnboardingNeeded =
                !PrefsStore.isPrefLocationOnboardingSeen &&
                !PermissionUtil.instance.hasLocationPermission() &&
                DeviceInfo.isConnected() &&
                mainModel.remoteConfig.getBoolean("location_onboarding") &&
                locationManager.getLocation() == null
        // This event is sent whether or not onboarding follows.
        if (!locationManager.isDetecting && mainModel.remoteConfig.wasDownloaded) {
            Analytics.sendEvent("onboarding_perms_rcd", null)
        }
        if (isOnboardingNeeded) {
            val flow = LocationOnboardingController(this)
            // A new controller must report itself finished before start, or the assertion fails.
            assertCondition(flow.isFinished(), "Already started")
            // On finish, whether it succeeded or not, the home fragment replaces the onboarding
            // one and the flow is stopped and cleared.
            flow.finishSignal.add(ObjectEventListener<Boolean> { isSuccess ->
                showHome()
                releaseOnboarding()
            })
            val fragment = flow.createExplanationFragment()
            this.onboardingFlow = flow
            // Marked seen before the flow starts, so a later createStartFragment skips onboarding
            // even if this flow never finishes.
            PrefsStore.isPrefLocationOnboardingSeen = true
            flow.start()
            return fragment
        }
        return MainFragment()
    }

    /**
     * With no flow, this only clears the field, so it may run from both the finish listener and
     * onBeforeDestroy.
     */
    private fun releaseOnboarding() {
        val flow = onboardingFlow
        flow?.stop()
        onboardingFlow = null
    }

    /**
     * Shows the window over the lock screen, keeps the screen on, dismisses the keyguard and turns
     * the screen on before taking the shared wake lock; releaseAlarmWakeLock undoes each step in
     * the same order.
     */
    fun acquireAlarmWakeLock() {
        WindowWakeHelper.showWhenLocked(this)
        window.addFlags(128)
        WindowWakeHelper.dismissKeyguard(this)
        WindowWakeHelper.turnScreenOn(this)
        window.addFlags(1)
        wakeLock.acquireWakeLock()
        holdsAlarmWakeLock = true
    }

    fun releaseAlarmWakeLock() {
        AppLog.logDebugMessage("$this.releaseAlarmWakeLock()")
        WindowWakeHelper.clearShowWhenLocked(this)
        window.clearFlags(128)
        WindowWakeHelper.clearDismissKeyguard(this)
        WindowWakeHelper.clearTurnScreenOn(this)
        window.clearFlags(1)
        wakeLock.releaseWakeLock()
        holdsAlarmWakeLock = false
    }

    /**
     * While paused the activity finishes instead of running the default back handling.
     */
    fun handleBack() {
        if (isPaused) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    fun isAlarmWakeLockHeld(): Boolean {
        return wakeLock.isWakeLockHeld()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLog.logDebugMessage("MainActivity.onActivityResult(), requestCode=$requestCode")
    }

    override fun onBackPressed() {
        // Back goes first to a running onboarding flow. With no fragment it is ignored, and it is
        // consumed if MainFragment can go back itself; only after all these does handleBack run.
        val flow = onboardingFlow
        if (flow != null && flow.onBackPressed()) {
            return
        } else if (currentFragment == null) {
            return
        } else {
            if (currentFragment is MainFragment) {
                if (getCurrentScreen()?.canGoBack() == true) {
                    return
                }
            }
            handleBack()
        }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configEvent.fire(ConfigurationChangeEvent(newConfig))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(RawIds.mainMenu, menu)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val nativeEvent = NativeKeyEvent(event, event.downTime)
        keyEvent.fire(nativeEvent)
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (currentFragment is MainFragmentBase) {
            // The intent reaches the screen only while that screen is attached to an activity.
            getCurrentScreen()?.activity?.let { _ ->
                getCurrentScreen()?.handleIntent(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
        pauseEvent.fire(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (currentFragment is MainFragmentBase) {
            getCurrentScreen()?.onRootReady()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for requests that PermissionUiController is waiting on are handled there only;
        // all others get the default handling.
        if (permissionHelper.hasPendingCallback(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        AppLog.logDebugMessage("MainActivity.onRestart()")
    }

    override fun onResume() {
        try {
            super.onResume()
            // Fires resumeEvent only on a change from paused to resumed, not on a repeated
            // onResume with no pause in between.
            if (isPaused) {
                isPaused = false
                resumeEvent.fire(null)
            }
        } catch (error: NoSuchMethodError) {
            // A NoSuchMethodError from super.onResume is recorded instead of crashing; isPaused
            // then keeps its old value.
            CrashReporter.recordError("Unexptected crash while auto-testing by Play Store")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (currentFragment is MainFragmentBase) {
            getCurrentScreen()?.onVisibilityChanged(hasFocus)
        }
    }

    companion object {
        /**
         * Both values live in the companion, so they persist across activity instances for the
         * life of the process.
         */
        private var freshLaunch: Boolean = true
        private var instanceCounter: Int = 0

        init {
            // Runs once when the class is first loaded, before any instance builds its views.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
