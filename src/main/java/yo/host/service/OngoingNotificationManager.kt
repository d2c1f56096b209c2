/*
 * Decides whether the ongoing weather notification is shown, either through
 * OngoingNotificationService in the foreground or through the notification controller alone. Every
 * entry point (activity start, boot, host start, options, permission, alarm, start failure) ends
 * in updateServiceState, which computes canRun from device and option checks and a permission gate
 * from SDK level, foreground state and location permissions. A started service is refreshed or
 * stopped via applyServiceState; otherwise the service is started when the gate is open, or the
 * controller runs standalone. changeEvent fires whenever serviceRunning flips.
 */
package yo.host.service

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import rs.core.Platform
import rs.core.RsRunnable
import rs.core.android.isContextReady
import rs.core.event.FunctionSignal
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.lib.AppLog
import rs.lib.DeviceProfile
import rs.lib.RsSystemContext
import yo.core.location.weather.CurrentWeatherProvider
import yo.core.location.weather.ForecastWeather
import yo.host.HostApp
import yo.host.model.options.HostOptions2
import yo.lib.mp.model.YoModel
import yo.lib.notification.NotificationHandler

class OngoingNotificationManager : NotificationHandler() {
    /**
     * Whether the service should be running, as last computed
     */
    private var serviceRunning = false

    /**
     * Is OngoingNotificationService started
     */
    private var serviceStarted = false

    /**
     * Set only by onServiceStartFailed and never cleared in this class; on API 34 and above it
     * keeps the permission gate closed from then on.
     */
    private var lastStartFailed = false
    fun isRunning(): Boolean = serviceRunning

    fun isServiceStarted(): Boolean = serviceStarted

    /**
     * Fired with null each time serviceRunning changes, so listeners re-read isRunning().
     */
    @JvmField
    val changeEvent: FunctionSignal<Any?> = FunctionSignal()

    /**
     * Loads cached current weather, plus the forecast when that option is on, for the controller's
     * location, then calls onLoaded; if the controller is not started, onLoaded runs at once
     * without loading.
     */
    private fun loadWeatherFromCache(onLoaded: () -> Unit) {
        p("loadWeatherFromCache()")
        val controller = HostApp.ongoingNotificationController ?: error("Required value was null.")
        if (!controller.started) {
            onLoaded()
            return
        }
        val selector = controller.model.location
        val currentWeatherLoadTask = CurrentWeatherProvider.CacheLoadTask(selector.weatherLocation.current)
        val task = CompositeTask()
        task.add(currentWeatherLoadTask)
        if (HostOptions2.isShowForecast) {
            task.add(ForecastWeather.ForecastLoadTask(selector.weatherLocation.forecast))
        }
        task.onFinishCallbackFun = {
            p("Weather loaded from cache")
            onLoaded()
        }
        task.start()
    }

    /**
     * serviceStarted is set before the start call, so if the call throws, the flag stays true
     * until the caller resets it. When the service instance already exists, only the flag is set.
     */
    private fun startService() {
        if (serviceStarted) return
        serviceStarted = true
        val context = Platform.getContext()
        if (OngoingNotificationService.created) {
            p("OngoingNotifications", "OngoingNotificationService is already running")
            return
        }
        ContextCompat.startForegroundService(context, Intent(context, OngoingNotificationService::class.java))
    }

    /**
     * @param reason of starting the service
     */
    private fun startServiceForReason(reason: String) {
        val context = Platform.getContext()
        val bootOrAlarm = ("boot" == reason ||
                "alarm" == reason)
        // From Android 12, a foreground-service start from the background can be refused with an
        // IllegalStateException, so boot and alarm starts are caught here; other reasons call
        // startService unguarded.
        if (Build.VERSION.SDK_INT >= 31 && bootOrAlarm) {
            AppLog.logTagged("OngoingNotifications", "starting service, bootOrAlarm")
            try {
                startService()
                if ("alarm" == reason) {
                    val exception: RuntimeException = RuntimeException("Successfully started service from alarm")
                    // A successful alarm start is still sent to CrashReporter as an exception so
                    // it appears in its logs.
                    CrashReporter.logException(exception)
                }
                return
            } catch (e: IllegalStateException) {
                severe(e)
                if ("alarm" == reason) {
                    val exception = RuntimeException("Problem starting service from alarm")
                    CrashReporter.logException(exception)
                } else {
                    CrashReporter.logException(e)
                    // Only a refused boot start schedules the retry alarm, which leads back here
                    // with reason "alarm"; a failed alarm start schedules nothing more.
                    if (ForegroundServiceUtils.isForegroundStartNotAllowed(e)) {
                        OngoingNotificationServiceReceiver.Companion.scheduleAlarm(context)
                    }
                }
                // Undoes the flag set by startService so a later update can try again.
                serviceStarted = false
                serviceRunning = false
            }
        }
        else {
            AppLog.logTagged("OngoingNotifications", "starting service, regular")
            startService()
        }
    }

    private fun stopService() {
        AppLog.logDebugMessage("stopping service")
        // Stops only a service this manager started, clearing the flag first.
        if (!this.serviceStarted) return
        serviceStarted = false

        val context = Platform.getContext()
        context.stopService(Intent(context, OngoingNotificationService::class.java))
    }

    /**
     * Recomputes whether the service should run and starts, stops or updates it.
     */
    private fun updateServiceState(inForeground: Boolean, reason: String) {
        val controller = HostApp.ongoingNotificationController ?: throw error("Required value was null.")
        // While options are not loaded the ongoing-notification switch is not read, so it does not
        // block running.
        val canRun = !DeviceProfile.isTelevision &&
                (!YoModel.options.isLoaded() || HostOptions2.isShowOngoing) &&
                RsSystemContext.statusMessage == null &&
                isContextReady(Platform.getContext()) &&
                DeviceInfo.clipboardSupported

        val sdk = Build.VERSION.SDK_INT
        p("OngoingNotifications", "updateServiceState: reason=$reason, isStarting=$canRun, optionsLoaded=${YoModel.options.isLoaded()}, isLastServiceStartUnexpectedFailure=$lastStartFailed, isInForeground=$inForeground")

        val context = Platform.getContext()
        // Gate example: API 30 or lower is always open; API 31 to 33 is open only in the
        // foreground; API 34 with foreground true, no earlier start failure, background location
        // and fine location granted is open, but missing background location closes it.
        val permissionGranted = sdk <= 30 ||
                sdk <= 33 && inForeground ||
                !lastStartFailed && inForeground &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED)

        // Once the service is started, canRun alone decides; the gate matters only for starting
        // it.
        if (serviceStarted) {
            applyServiceState(canRun, reason)
            val shouldChange = this.serviceRunning != canRun
            if (shouldChange){
                serviceRunning = canRun
                changeEvent.fire(null)
            }
            return
        }

        // The standalone path needs the model, so the whole update is rerun with the same
        // arguments after the model loads.
        if (!permissionGranted && !HostApp.isModelLoaded()) {
            HostApp.loadModelThen(object : RsRunnable {
                override fun run() {
                    updateServiceState(inForeground, reason)
                }
            })
            return
        }

        check(!serviceStarted)

        if (permissionGranted) {
            p("canLaunchService, b=$canRun")
            if (canRun) {
                // The standalone controller is stopped before the service is started.
                if (controller.started) controller.stop()
                startServiceForReason(reason)
            }
        } else {
            updateStandalone2(canRun)
        }
        // With the gate open, running is true only if the start left serviceStarted set; for
        // example, a boot start refused on API 31 resets it, giving false. With the gate closed,
        // running equals canRun because the controller runs standalone.
        val running = canRun && (!permissionGranted || serviceStarted)
        val shouldChange = this.serviceRunning != running
        if (shouldChange){
            serviceRunning = running
            changeEvent.fire(null)
        }
    }

    /**
     * Starts or stops service
     */
    private fun applyServiceState(isStarting: Boolean, reason: String) {
        // updateServiceState calls this only with serviceStarted true, so a true isStarting
        // refreshes the notification and a false one stops the controller and then the service.
        if (serviceStarted == isStarting) {
            // if we still running, update notification
            if (isStarting) {
                val controller = HostApp.ongoingNotificationController ?: throw error("Required value was null.")
                if (controller.started) {
                    controller.updateNotification()
                } else {
                    CrashReporter.logWarning("Controller is NOT running unexpectedly, while the service is up. Try to restart the controller. Otherwise notification is stuck with no updates.")
                    // The restart waits for the model and re-checks isServiceStarted(), because
                    // the service may have been stopped in the meantime.
                    HostApp.loadModelThen(object : RsRunnable {
                        override fun run() {
                            if (!isServiceStarted()) return
                            if (!controller.started) controller.start()
                        }
                    })
                }

            }
            return
        }
        if (isStarting) {
            startServiceForReason(reason)
        } else {
            val controller = HostApp.ongoingNotificationController
            if (controller != null && controller.started) controller.stop()
            stopService()
        }
    }

    /**
     * Runs the controller without the service: starts or stops it to match z, or only refreshes
     * the notification when it is already running and z is true.
     */
    private fun updateStandalone2(z: Boolean) {
        val controller = HostApp.ongoingNotificationController ?: throw error("Required value was null.")
        p("updateStandalone(), b=$z, controller.isRunning=${controller.started}")
        if (controller.started == z) {
            if (z) controller.updateNotification()
            return
        }
        if (z) {
            controller.start()
        } else {
            controller.stop()
        }
    }

    /**
     * Called when main activity starts
     */
    override fun show() {
        p("OngoingNotifications", "onActivityStart()")
        // The state update runs only after the cache-load callback, with foreground true.
        loadWeatherFromCache {
            updateServiceState(true, "activity")
        }
    }

    /**
     * Called after boot.
     */
    fun onBootCompleted2() {
        p("OngoingNotifications", "onBootCompleted()")
        // Boot counts as foreground, so on API 31 to 33 the gate is open and the guarded boot
        // start is tried.
        updateServiceState(true, "boot")
    }


    /**
     * Called when the host starts
     */
    fun onHostStart2() {
        p("OngoingNotifications", "onHostStart()")
        val controller = HostApp.ongoingNotificationController ?: error("Required value was null.")
        // Ensures the controller is running while the service is started.
        if (serviceStarted && !controller.started) {
            controller.start()
        }
        // Reported as background, so on API 31 and above the gate is closed and, unless the
        // service is already started, the controller runs standalone.
        updateServiceState(false, "host")
    }

    fun onOptionsUpdated() {
        onOptionsChanged()
    }

    fun onOptionsChanged() {
        updateServiceState(true, "options")
    }

    fun onPermissionChanged() {
        updateServiceState(true, "permission")
    }

    /**
     * Called when the service failed to start unexpectedly.
     */
    fun onServiceStartFailed() {
        // The flag is set before the update, so on API 34 and above the gate stays closed and the
        // controller runs standalone rather than the service being started again.
        lastStartFailed = true
        updateServiceState(false, "serviceStartFailedUnexpectedly")
    }

    /**
     * Called by [OngoingNotificationServiceReceiver] when the start-service alarm fires.
     */
    fun onAlarmFired() {
        p("OngoingNotifications", "onStartServiceAlarm")
        updateServiceState(true, "alarm")
    }

    fun onWeatherDownloadSuccess() {
        // Only logs; no state changes on a successful download.
        p("onWeatherDownloadWorkerSuccess()")
    }
}
