/*
 * Handles the end of a rewarded video. It wraps the result in a FinishEvent, unsubscribes from the
 * controller's onFinish signal, reports the result to the card's view model, and then disposes the
 * controller and clears the fragment's rewardedAd.
 */
package yo.host.ui.landscape.card

import rs.core.event.ObjectEventListener
import yo.lib.ad.RewardedVideoFallbackController
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/** Listens for rewarded video finish via fallback controller; its onFinish carries the result. */
class RewardedFinishListener(
        private val controller: RewardedVideoFallbackController,
        private val fragment: LandscapeCardFragment
) : ObjectEventListener<RewardedVideoResult> {
    override fun onEvent(value: RewardedVideoResult) {
        onRewardedFinish(RewardedVideoWithFallbackViewModel.FinishEvent(value))
    }

    fun onRewardedFinish(event: RewardedVideoWithFallbackViewModel.FinishEvent) {
        // Unsubscribing before dispose keeps this listener from being called again for the same
        // controller.
        controller.viewModel.onFinish.remove(this)
        fragment.viewModel.onRewardedVideoFinished(event.result)
        controller.dispose()
        fragment.rewardedAd = null
    }
}
