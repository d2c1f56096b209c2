/*
 * Keeps one native ad loader for app-open ads and at most one load task at a time. Call load() to
 * start a task, which clears its slot when it finishes. Call showAd() once the ad is ready. When
 * the shown ad is closed, the next load starts automatically if requests are allowed, and then the
 * caller's callback runs.
 */
package yo.app.view.ads

import android.app.Activity
import rs.core.CoreConfig
import rs.core.Platform
import rs.core.service.CrashReporter
import rs.lib.AppLog
import rs.lib.ad.AdController
import yo.lib.ad.AdvertisingAccess
import yo.lib.mp.model.YoModel

class AppOpenAdOwner {
    /**
     * Throws IllegalStateException at construction if the advertising layer returns no loader.
     */
    val ad: AdController = checkNotNull(AdvertisingAccess.getAdvertising().createNativeAdLoader(Platform.appContext))
    val lastLoadError: Int = 0
    var loadTask: AppOpenAdTask? = null

    fun dispose() {
        debugLog("dispose")
    }


    /**
     * Logs only when CoreConfig.debug is set, so release builds skip the formatting work.
     */
    private fun debugLog(message: String, vararg args: Any) {
        if (!CoreConfig.debug) {
            return
        }
        AppLog.logFormattedTagged(LOG_TAG, message, *args)
    }


    fun pause() {
        debugLog("pause")
    }

    fun resume() {
        debugLog("resume")
    }


    /**
     * Requires that ad requests are allowed and that no task is running. Breaking either rule
     * throws rather than starting a second overlapping load.
     */
    fun load() {
        check(YoModel.ad.canRequestAds)
        if (loadTask != null) {
            error("loadTask is running when load() called")
        }
        val task = AppOpenAdTask(ad)
        // Clearing the slot on finish is what allows the next load() call, including the one made
        // from onAdClosed.
        task.onFinishCallbackFun = { loadTask = null }
        loadTask = task
        task.start()
    }

    fun showAd(activity: Activity, callback: Runnable) {
        val loaded = ad.isAdReady()
        debugLog("showAd: loaded=%b", loaded)
        // When no ad is ready, this returns without showing anything and without running the
        // callback.
        if (!loaded) {
            return
        }
        val o = object : AdController.FullScreenAdCallback() {
            override fun onAdOpened() {
                debugLog("onAdOpened")
            }

            override fun onAdClosed() {
                debugLog("onAdClosed")
                // A task still running here breaks the one-task rule, so it is reported and no
                // reload is attempted, but the callback still runs.
                if (loadTask != null) {
                    CrashReporter.recordException(IllegalStateException("loadTask is running after ad dismiss"))
                } else if (YoModel.ad.canRequestAds) {
                    load()
                }
                callback.run()
            }

            override fun onFailedToShow(errorCode: Int) {}
        }
        ad.showAd(activity, o)
    }


    companion object {
        const val LOG_TAG = "AppOpenAdOwner"
    }

}
