/*
 * Offers an in-app update when remote config reports a newer release that has not been offered
 * yet. need() compares the remote release version code with the stored last-offered code. launch()
 * starts an update session through the main fragment's update controller. Its callback records the
 * offered code unless the error id is "tryAgain", then finishes the guide unless it was cancelled.
 */
package yo.activity.guide

import rs.core.RsError
import rs.core.log
import yo.activity.AppUpdateController
import yo.core.AppBuild
import yo.core.options.GeneralOptions
import yo.lib.mp.guide.TimedGuide
import yo.lib.mp.model.YoModel

class FlexibleAppUpdateGuide(host: AndroidGuideController) : TimedGuide(host) {
    override fun launch() {
        val hostController = host as AndroidGuideController
        val manager: AppUpdateController = hostController.mainFragment().appUpdateController ?: error("Required value was null.")
        manager.startUpdateSession(0) { error -> onUpdateSessionResult(error) }
    }

    private fun onUpdateSessionResult(error: RsError?) {
        log("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + error + ", myIsCancelled=" +
                cancelled)
        // A "tryAgain" error leaves the stored code unchanged, so need() keeps returning true for
        // this release.
        if (error?.id != "tryAgain") {
            val releaseVersionCode = YoModel.remoteConfig.releaseVersionCode
            GeneralOptions.appUpdateOptions.lastOfferVersionCode = releaseVersionCode
        }
        if (cancelled) return
        finish()
    }

    companion object {
        fun need(): Boolean {
            if (!AppBuild.isInAppUpdateSupported()) return false
            val config = YoModel.remoteConfig
            log("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" +
                    config.isNewReleaseAvailable + ", release_version_code=" +
                    config.releaseVersionCode)
            if (!config.isNewReleaseAvailable) return false
            val remoteVersionCode = config.releaseVersionCode
            val lastOfferVersionCode: Long = GeneralOptions.appUpdateOptions.lastOfferVersionCode
            log("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + lastOfferVersionCode)
            return lastOfferVersionCode != remoteVersionCode
        }
    }
}
