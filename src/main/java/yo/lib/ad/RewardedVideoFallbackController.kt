/*
 * Runs the Android side of a rewarded video that can fall back to an interstitial. Wait events
 * from the view model open, update and close a countdown dialog, and show requests send the ad to
 * the matching Android owner on this activity. showAd subscribes the show and finish handlers
 * before it starts the view model, and finish unsubscribes them again. dispose removes every
 * subscription, closes the dialog and disposes the view model.
 */
package yo.lib.ad

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import rs.core.android.debugAssert
import rs.core.locale.LocalizedStrings
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.os.resources.R

class RewardedVideoFallbackController(private val activity: Activity) {
    private var dialog: AlertDialog? = null
    private lateinit var progressText: TextView
    val viewModel = RewardedVideoWithFallbackViewModel()

    init {
        viewModel.onAdLoadWaitStarted.subscribe(this::onAdLoadStarted)
        viewModel.onAdLoadWaitTick.subscribe(this::onAdLoadWaitTick)
        viewModel.onAdLoadWaitFinished.subscribe(this::onAdLoadWaitFinish)
    }

    private fun finish(it: Any?) {
        viewModel.onShowRewardedVideo.unsubscribe(this::showRewardedVideo)
        viewModel.onShowInterstitial.unsubscribe(this::showInterstitial)
        viewModel.onFinish.unsubscribe(this::finish)
    }

    private fun onAdLoadStarted(it: Any?) {
        val alert = AlertDialog.Builder(this.activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.ad_load_wait_dialog, null, false)
        this.progressText = view.findViewById(R.id.progress_text)
        // The first text is the whole wait in seconds: 10000 ms gives 10.
        val text = LocalizedStrings.translate(TimeUnit.MILLISECONDS.toSeconds(10000L).toString())
        this.progressText.text = text
        alert.setView(view)
        // Cancelling the dialog ends the flow with result code 6 before it cancels the view model.
        alert.setOnCancelListener {
            viewModel.finish(RewardedVideoResult(6))
            viewModel.cancel()
        }
        val dialog = alert.create()
        checkNotNull(dialog.window).setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        this.dialog = dialog
    }

    private fun onAdLoadWaitFinish(it: Any?) {
        // A finish with no open dialog is only flagged by debugAssert; the null-safe dismiss still
        // runs.
        debugAssert(dialog != null, "Dialog null")
        dialog?.dismiss()
        dialog = null
    }

    private fun onAdLoadWaitTick(it: Any?) {
        // Remaining seconds: after 3 seconds of waiting, 10 - 3 gives 7.
        val text = (TimeUnit.MILLISECONDS.toSeconds(10000L) - viewModel.waitedSeconds).toString()
        progressText.text = text
    }

    private fun showInterstitial() {
        (viewModel.interstitialOwner as AndroidInterstitialOwner).showOnActivity(activity)
    }

    private fun showRewardedVideo() {
        (viewModel.rewardedVideoOwner as AndroidRewardedVideoOwner).showRewardedAd(activity)
    }

    fun dispose() {
        viewModel.onAdLoadWaitStarted.unsubscribe(this::onAdLoadStarted)
        viewModel.onAdLoadWaitTick.unsubscribe(this::onAdLoadWaitTick)
        viewModel.onAdLoadWaitFinished.unsubscribe(this::onAdLoadWaitFinish)
        // Also removes the show and finish handlers that showAd may have subscribed.
        finish(null)
        dialog?.dismiss()
        dialog = null

        viewModel.dispose()
    }

    fun showAd() {
        // Subscribed before show() so these handlers receive the events it fires.
        viewModel.onShowRewardedVideo.subscribe(this::showRewardedVideo)
        viewModel.onShowInterstitial.subscribe(this::showInterstitial)
        viewModel.onFinish.subscribe(this::finish)
        viewModel.show()
    }
}
