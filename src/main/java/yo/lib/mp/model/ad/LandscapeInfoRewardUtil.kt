package yo.lib.mp.model.ad

import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A watched rewarded video opens a landscape for REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT days.
 */
object LandscapeInfoRewardUtil {
    @JvmStatic
    fun updateTrialModeAfterRewardedVideo(info: LandscapeInfo, wasAdWatched: Boolean) {
        if (!wasAdWatched) return
        info.trialDaysCounter = LicenseManager.REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT
        info.isRewardedTrial = true
        info.apply()
    }
}
