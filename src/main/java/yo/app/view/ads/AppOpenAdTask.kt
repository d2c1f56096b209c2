/*
 * Loads one app-open ad as a Task2 and races the load against a timeout timer. doStart builds the
 * ad config, attaching the selected location's coordinates, then starts the timer and the load
 * together. Whichever of loaded, failed or timeout comes first finishes the task and sends an
 * app_open_ad_load analytics event with that result. doFinish detaches and stops the timer.
 */
package yo.app.view.ads

import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.location.LocationFix
import rs.core.logMessage
import rs.core.service.Analytics
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.RsTimer
import rs.lib.AppLog
import rs.lib.ad.AdController
import rs.lib.mp.ad.AdLoadEvent
import yo.core.location.LocationInfos
import yo.host.HostApp
import yo.lib.ad.AdvertisingAccess
import yo.lib.mp.model.YoModel

class AppOpenAdTask(val ad: AdController) : Task2() {
     /**
      * This value is read only in doStart, so it must be set before the task is started.
      */
     @JvmField
     var timeoutMs: Long = 5000L
    /**
     * This is assigned only in doStart, so doFinish depends on the task having been started first.
     */
    private lateinit var timeoutTimer : RsTimer;

    init {
        name = "AppOpenAdTask"
    }

    override fun doFinish(e: TaskEvent) {
        AppLog.logDebugMessage("AppOpenAdTask.doFinish()")
        // Removing the listener and stopping the timer keeps a pending timeout from calling
        // errorFinish on an already finished task.
        timeoutTimer.tickEvent.removeListener(timeoutTick)
        timeoutTimer.stop()
    }

    override fun doStart() {
        logMessage("AppOpenAdTask.doStart()")
        val builder = AdvertisingAccess.getAdvertising().configBuilder
        if (!YoModel.ad.personizedAdsAllowed) {
            // When personalized ads are not allowed, the shared builder is reset before the
            // location is set.
            builder.reset()
        }

        val locationManager = HostApp.model.locationManager
        val id = locationManager.resolveId(locationManager.selectedId)
        // Throws IllegalStateException if the selected location does not resolve to an id or has
        // no coordinates, so the load never starts without a location.
        checkNotNull(id)
        val geoCoordinates = checkNotNull(LocationInfos.get(id).coordinates)

        val fix = LocationFix()
        fix.latitude = geoCoordinates.latitude
        fix.longitude = geoCoordinates.longitude

        fix.accuracy = 1000f

        builder.setLocation(fix)

        // The timer starts before loadAd, so a callback that never arrives is still bounded by
        // timeoutMs, 5000 ms unless changed.
        timeoutTimer = RsTimer(timeoutMs, 1)
        timeoutTimer.tickEvent.addListener(timeoutTick)
        timeoutTimer.start()
        val config = builder.build()
        ad.loadAd(config, object : AdController.AdLoadCallback() {
            override fun onAdLoaded() {
                logMessage("AppOpenAdTask.onAdLoaded()")
                // After a timeout has already finished the task, a late callback returns here, so
                // the task finishes only once and no second analytics event is sent.
                if (isFinished) return
                val tags = java.util.HashMap<String, String>()
                tags["result"] = "loaded"

                Analytics.sendEvent("app_open_ad_load", tags)

                done()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                logMessage("AppOpenTask.onAdFailedToLoad()")
                if (isFinished) return
                val tags = java.util.HashMap<String, String>()
                tags["result"] = "failed"
                Analytics.sendEvent("app_open_ad_load", tags)
                val e = AdLoadEvent()
                e.errorCode = errorCode
                // Every load failure finishes with the same "error" code; the SDK error code is
                // not passed on.
                errorFinish(RsError("error", LocalizedStrings.translate("Error")))
            }
        })


    }

    private val timeoutTick = object : ObjectEventListener<RsTimer> {
        // The task is finished before the event is sent. After that, any ad callback that arrives
        // sees isFinished and is ignored.
        override fun onEvent(value: RsTimer) {
            AppLog.logDebugMessage("AppOpenAdLoadTask.timeout()")
            errorFinish(RsError("timeout", LocalizedStrings.translate("Error")))
            val tags = java.util.HashMap<String, String>()
            tags["result"] = "timeout"
            Analytics.sendEvent("app_open_ad_load", tags)
        }


    }
}
