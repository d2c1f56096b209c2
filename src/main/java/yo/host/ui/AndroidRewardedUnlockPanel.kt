package yo.host.ui

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import yo.lib.ad.RewardedVideoFallbackController
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.window.ui.RewardedUnlockPanel
import yo.ui.subscription.SubscriptionNavigator

/**
 * The offer to unlock a feature (a landscape) on Android: an alert with the title, the description,
 * the days left and the unlock hint. Its buttons:
 * - purchaseLabel opens the subscription (or the store);
 * - the watch button ("Try", or dialogTitle when the watch button is off) runs onWatch, by default
 *   a rewarded video (RewardedVideoFallbackController) whose result goes to handleRewardResult and
 *   rewardEvent;
 * - "Not now" (showCloseButton) runs onClose.
 * The alert is shown by unlockWith(callback), hidden while busy is false and closed by buy().
 */
class AndroidRewardedUnlockPanel(
    private val fragment: Fragment,
    title: String?,
    description: String?,
    featureCode: Int,
) : RewardedUnlockPanel(title, description, featureCode) {
    private var dialog: AlertDialog? = null
    private var closed = false
    private var videoController: RewardedVideoFallbackController? = null

    override fun setBusy(busy: Boolean) {
        if (closed) return
        if (busy) showDialog() else hideDialog()
    }

    override fun doWatchVideo(callback: () -> Unit) {
        openFeatureCallback = callback
        closed = false
        busy = true
    }

    override fun doUnlock() {
        if (videoController != null) return
        val controller = RewardedVideoFallbackController(fragment.requireActivity())
        videoController = controller
        controller.viewModel.onFinish.subscribe { result -> onVideoFinish(result) }
        controller.showAd()
    }

    override fun doBuy() {
        closed = true
        hideDialog()
    }

    override fun doRestore() {
        closed = false
    }

    private fun onVideoFinish(result: RewardedVideoResult) {
        videoController?.dispose()
        videoController = null
        handleRewardResult(result)
        rewardEvent.fire(result)
    }

    private fun showDialog() {
        if (dialog != null) return
        val builder = AlertDialog.Builder(fragment.requireContext())
        builder.setTitle(title)
        val text = StringBuilder()
        description?.let { text.append(it) }
        purchaseUrl?.let { appendLine(text, it) }
        if (hasDaysLeft) appendLine(text, if (daysLeft == 1) finalDayLabel else daysLeftText)
        appendLine(text, unlockText)
        builder.setMessage(text)
        builder.setPositiveButton(purchaseLabel) { _, _ -> openPurchase() }
        val watchLabel = if (showWatchButton) tryLabel else dialogTitle
        if (watchLabel != null) {
            builder.setNeutralButton(watchLabel) { _, _ -> onWatch() }
        }
        if (showCloseButton) {
            builder.setNegativeButton(notNowLabel) { _, _ -> close() }
        }
        builder.setCancelable(dismissible)
        builder.setOnCancelListener { close() }
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enabled
        }
        this.dialog = dialog
        dialog.show()
    }

    private fun hideDialog() {
        val dialog = dialog ?: return
        this.dialog = null
        dialog.dismiss()
    }

    private fun openPurchase() {
        SubscriptionNavigator.startSubscriptionOrStore(fragment.requireContext(), false)
        doBuy()
    }

    private fun close() {
        doBuy()
        onClose?.invoke()
    }

    private fun appendLine(text: StringBuilder, line: String) {
        if (text.isNotEmpty()) text.append("\n\n")
        text.append(line)
    }
}
