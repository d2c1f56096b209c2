/*
 * Keeps WorkManager's background weather downloads in line with what the host currently shows.
 * start runs updateDownloadWork once and then registers it with the ongoing notification service,
 * the host active state, widget settings, remote config and options, so each of these changes
 * rebuilds the plan. updateDownloadWork works out the wanted downloads, keyed
 * "locationId/requestId". It cancels unfinished works tagged "weather_download" that do not belong
 * to those unique works, then enqueues each wanted one through WeatherDownloadWorker.enqueue. The
 * two flags record whether the plan includes current or forecast weather for "#home".
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import yo.core.location.GeoIds
import yo.core.location.LocationInfos
import yo.host.HostApp
import yo.host.model.options.HostOptions2
import yo.lib.mp.model.YoModel
import java.util.UUID

class WeatherDownloadWorksController {
    /**
     * Recomputed on each update while the controller is enabled. When it is disabled, the last
     * value stays.
     */
    var isCurrentDownload = false
        private set
    var isForecastDownload = false
        private set

    /**
     * Turned off by onRemoteConfigChange, and only while off does updateDownloadWork stop running
     * downloads instead of planning new ones.
     */
    private var jobControllerEnabled = true

    private val notificationListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            p("WeatherDownloadWorksController.onOngoingNotificationSwitch(), b=${HostApp.ongoingService?.isRunning()}")
            updateDownloadWork()
        }
    }

    private val wallpaperListener: () -> Unit = { onWallpaperChange() }
    private val widgetListener: () -> Unit = { onWidgetChange() }
    private val remoteConfigListener: () -> Unit = { onRemoteConfigChange() }

    private val optionsListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateDownloadWork()
        }
    }

    /**
     * The first update happens before any listener is added. If ongoingService is null at this
     * point, its changes are never observed, and calling start twice registers every listener
     * twice.
     */
    fun start() {
        p("WeatherDownloadWorksController.start()")

        updateDownloadWork()

        val model = HostApp.model

        val ongoingService = HostApp.ongoingService
        ongoingService?.changeEvent?.add(notificationListener)

        HostApp.activeStateChangedEvent.add(wallpaperListener)

        model.widgetSettings.changeEvent.add(widgetListener)

        YoModel.remoteConfig.onChange.add(remoteConfigListener)

        YoModel.options.changeEvent.add(optionsListener)
    }

    private fun onWallpaperChange() {
        p("onWallpaperInstalledSwitch(), b=${HostApp.isActiveState}")
        updateDownloadWork()
    }

    private fun onWidgetChange() {
        p("onWidgetInfosChange()")
        updateDownloadWork()
    }

    private fun onRemoteConfigChange() {
        // Example: aggressive download allowed and the flag true gives false. If either is false,
        // the controller stays enabled.
        jobControllerEnabled = !(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
            && YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed"))
        updateDownloadWork()
    }

    /**
     * Every get() on a WorkManager future blocks the calling thread until the answer arrives.
     */
    private fun updateDownloadWork() {
        val wm = WorkManager.getInstance(HostApp.appContext)
        val model = HostApp.model

        val locationManager = model.locationManager

        val workInfosFuture = wm.getWorkInfosByTag("weather_download")
        if (!jobControllerEnabled) {
            // controller disabled: only stop the downloads that are running
            for (workInfo in workInfosFuture.get()) {
                // Enqueued and blocked works are left in place, and only running ones are
                // cancelled.
                if (workInfo.state == WorkInfo.State.RUNNING) {
                    wm.cancelWorkById(workInfo.id)
                }
            }
            return
        }

        val model2 = HostApp.model
        // downloads that should exist, by "locationId/requestId"
        val downloadMap = HashMap<String, DownloadKey>()
        val isOngoingActive = HostApp.ongoingService?.isRunning() ?: false
        val isWallpaperActive = HostApp.isActiveState
        val alertsEnabled = HostOptions2.alerts.isEnabled && !DeviceInfo.isTv()
        isCurrentDownload = false
        isForecastDownload = false
        // Any of the three active sources adds a "#home" current download, plus a forecast when
        // forecasts are shown.
        if (isOngoingActive || isWallpaperActive || alertsEnabled) {
            // Wallpaper wins over notification when both are active. If neither is active, the
            // alert notifications alone select "alertsNotification".
            val clientItem = when {
                isWallpaperActive -> "wallpaper"
                isOngoingActive -> "notification"
                else -> "alertsNotification"
            }
            val key = DownloadKey("#home", "current", clientItem)
            isCurrentDownload = true
            downloadMap[key.key] = key
            if (HostOptions2.isShowForecast) {
                isForecastDownload = true
                val key = DownloadKey("#home", "forecast", clientItem)
                downloadMap[key.key] = key
            }
        }
        // downloads requested by widgets
        val list = model2.widgetSettings.widgets
        for (widgetInfo in list) {
            val locationId = widgetInfo.locationId
            // The home check uses the raw widget id, before normalization.
            val isHome = "#home" == locationId
            if (isHome) {
                isCurrentDownload = true
            }
            val abstractLocationId = GeoIds.normalize(locationId)
            val key = DownloadKey(abstractLocationId, "current", "widget")
            var canonicalKey = key.key
            var value = downloadMap[canonicalKey]
            // An existing entry with the same key is kept, so a home download added above keeps
            // its clientItem instead of "widget".
            if (value == null) {
                value = key
            }
            downloadMap[canonicalKey] = value

            // these widgets need the forecast as well
            val providerId = widgetInfo.providerId
            // Only widgets with provider id 3 or 6 also get a forecast download.
            if (providerId != 3 && providerId != 6) continue
            if (isHome) {
                isForecastDownload = true
            }
            // Built the same way as DownloadKey.key, so it matches entries created above.
            canonicalKey = abstractLocationId + "/forecast"
            var forecastKey: DownloadKey? = downloadMap[canonicalKey]
            if (forecastKey == null) {
                forecastKey = DownloadKey(abstractLocationId, "forecast", "widget")
            }
            downloadMap[canonicalKey] = forecastKey
        }
        // Ids of every work under a wanted unique name, whatever its state, so none of them is
        // cancelled below.
        val doneIds = LinkedHashSet<UUID>()

        for ((key, value) in downloadMap.entries) {
            val requestId = value.requestId
            val locationId = value.abstractLocationId
            val uniqueWorkName = WeatherDownloadWorker.buildWorkName(locationId, requestId)
            val infos: ListenableFuture<List<WorkInfo>> =
                wm.getWorkInfosForUniqueWork(uniqueWorkName)
            val workInfos: List<WorkInfo> = infos.get()
            for (workInfo in workInfos) {
                doneIds.add(workInfo.id)
            }
        }
        // Works tagged "weather_download" that are neither wanted nor finished are cancelled.
        for (workInfo in workInfosFuture.get()) {
            if (doneIds.contains(workInfo.id)) continue
            if (workInfo.state.isFinished) continue
            // cancel the rest
            wm.cancelWorkById(workInfo.id)
            p("work cancelled $workInfo")
        }
        // Enqueueing happens only when rs.core.android.enabled is set, while the cancelling above
        // happens either way.
        if (rs.core.android.enabled) {
            for ((key, download) in downloadMap.entries) {
                // A location that cannot be resolved to a LocationInfo is reported to
                // CrashReporter with its ids and skipped.
                if (LocationInfos.find(locationManager.resolveId(download.abstractLocationId)) == null) {
                    CrashReporter.setString("locationId", download.abstractLocationId)
                    CrashReporter.setString("clientItem", download.clientItem)
                    CrashReporter.setString("requestId", download.requestId)
                    CrashReporter.recordException(IllegalStateException("info not found, background download skipped"))
                    continue
                }
                // Every wanted download is passed to enqueue again on each update.
                WeatherDownloadWorker.enqueue(download.abstractLocationId, download.requestId, download.clientItem)
            }
        }
    }

    private class DownloadKey(
        val abstractLocationId: String,
        val requestId: String,
        val clientItem: String,
    ) {
        /**
         * Identity of a download in downloadMap. clientItem is not part of it, so entries that
         * differ only by client collapse into one.
         */
        val key: String
            get() = "$abstractLocationId/$requestId"
    }
}
