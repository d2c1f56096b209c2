package yo.host.ui.landscape.card

import rs.core.event.ObjectEventListener
import yo.lib.ad.RewardedVideoFallbackController
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/** Listens for rewarded video finish via fallback controller. */
class RewardedFinishListener(
        private val controller: RewardedVideoFallbackController,
        private val fragment: LandscapeCardFragment
) : ObjectEventListener {
    override fun onEvent(event: Any) {
        // Any other event type throws ClassCastException here.
        onRewardedFinish(event as RewardedVideoWithFallbackViewModel.FinishEvent)
    }

    fun onRewardedFinish(event: RewardedVideoWithFallbackViewModel.FinishEvent) {
        // Removed first so it runs once. The result is reported before the controller is disposed,
        // then the fragment's reference is cleared.
        controller.viewModel.onFinish.remove(this)
        fragment.viewModel.onRewardedVideoFinished(event.result)
        controller.dispose()
        fragment.rewardedAd = null
    }
}
