/*
 * Shows a dialog for one landscape's trial, chosen in onStart from the landscape's info. An ended
 * trial (counter zero) gets an unlock panel, a rewarded trial gets an "unlocked" notice, and
 * anything else gets a full-version offer. The ended-trial panel can lead to a rewarded video or
 * to the landscape organizer. The video result either moves views off this landscape to the
 * village landscape, or renews the trial and shows the unlocked notice. The guide finishes, unless
 * cancelled, when the unlocked notice's action runs or the full-version panel fires its reward
 * event.
 */
package yo.activity.guide

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.CrashReporter
import rs.lib.mp.ui.UiItem
import yo.activity.MainFragment
import yo.app.AndroidWindow
import yo.core.location.LocationInfo
import yo.host.HostApp
import yo.lib.mp.guide.Guide
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.ui.RewardedUnlockPanel
import yo.lib.mp.window.ui.setPurchaseLabel

/**
 * landscapeId must name an entry in LandscapeInfoCollection; each dialog method looks it up again
 * and throws if it is missing.
 */
class LandscapeTrialGuide(host: AndroidGuideController, private val landscapeId: String) : Guide(host) {

    var dialogShown: Boolean = false

    override fun onStart() {
        val landscapeInfo: LandscapeInfo  = LandscapeInfoCollection.getOrNull(this.landscapeId) !!
        // The zero-counter check comes first, so an ended trial wins over the rewarded flag.
        if (landscapeInfo.trialDaysCounter == 0) {
            showTrialOverDialog()
        } else if (landscapeInfo.isRewardedTrial) {
            showUnlockedDialog()
        }
        else {
            showFullVersionDialog()
        }
    }

    /**
     * Moves both the main view location and the geo location off this landscape to the village
     * landscape. If the trial has ended, it also clears the trial timestamp and rewarded flag.
     */
    private fun resetToVillage() {
        val landscapeInfo: LandscapeInfo  = LandscapeInfoCollection.getOrNull(this.landscapeId) !!
        if (landscapeInfo.trialDaysCounter == 0) {
            landscapeInfo.setTrialTimestamp(0 )
            landscapeInfo.setRewardedTrial(false )
        }
        val model = HostApp.model
        val manager = model.locationManager
        val viewInfo: LocationInfo = window.sceneModel.location.getMainInfo() ?: error("Required value was null.")
        if (viewInfo.landscapeId == this.landscapeId) {
            viewInfo.landscapeId = "com.yowindow.village"
            viewInfo.apply()
        }
        val house = manager.geoLocationInfo
        if (house.landscapeId == this.landscapeId) {
            house.landscapeId = "com.yowindow.village"
            // The geo location info is changed through the manager, so the manager is invalidated
            // here and applied below instead of applying the info itself.
            manager.invalidate()
        }
        manager.apply()
    }

    /**
     * Builds an unlock panel without a message. onRewardResult leads to onRewardedVideoResult,
     * onWatch opens the organizer, and onClose resets to the village.
     */
    private fun showTrialOverDialog() {
        val nativeWindow = window as AndroidWindow
        val fragment = nativeWindow.fragment
        val n: MainFragment = fragment as MainFragment
        val landscapeInfo: LandscapeInfo  = LandscapeInfoCollection.getOrNull(this.landscapeId) ?:
            error("Required value was null.")
        val info = nativeWindow.nativeUi.createUnlockPanel(
            LocalizedStrings.translate("Landscape trial period is over"), null, 1)
        info.enabled = true
        info.setPurchaseLabel(LocalizedStrings.translate("Unlock landscape"))
        info.restore()
        info.unlockHint = LocalizedStrings.formatLandscapeUnlockDays(3)
        info.onRewardResult = { result -> onRewardedVideoResult(landscapeInfo, result) }
        info.showCloseButton = false
        info.showWatchButton = false
        info.dismissible = true
        info.dialogTitle = LocalizedStrings.translate("Select a landscape")
        info.onWatch = { openOrganizerAfterTrial(info, n, landscapeInfo) }
        info.onClose = { onTrialDialogCancelled() }
        info.unlockWith { }
    }

    /**
     * Codes 6, 2 and 5 end in a reset to the village. Any other code updates the trial mode from
     * whether the ad was watched, restarts the trial clock at the current time, applies the info
     * and shows the unlocked notice.
     */
    private fun onRewardedVideoResult(landscapeInfo: LandscapeInfo, result: RewardedVideoResult) {
        if (result.code == 6
                || result.code == 2
                || result.code == 5) {
            resetToVillage()
        } else {
            LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(landscapeInfo, result.wasAdWatched())
            landscapeInfo.setTrialTimestamp(App.currentTime())
            landscapeInfo.apply()
            showUnlockedDialog()
        }
    }

    /**
     * Clears the panel's busy flag before the organizer opens. onBeforeNativeWindowOpen here is
     * matched in onOrganizerResult.
     */
    private fun openOrganizerAfterTrial(c1: RewardedUnlockPanel, n: MainFragment, landscapeInfo: LandscapeInfo) {
        c1.busy = false
        log("notifyTrialIsOver(), before native-window open")
        n.onBeforeNativeWindowOpen()
        n.win.openLandscapeOrganizer { result ->
            onOrganizerResult(c1, landscapeInfo, n, result)
        }
    }

    /**
     * With no landscape chosen, the panel is set busy again. With one chosen, an ended trial's
     * timestamp and rewarded flag are cleared and the panel's buy action runs.
     */
    private fun onOrganizerResult(c1: RewardedUnlockPanel, landscapeInfo: LandscapeInfo, n: MainFragment, it: LandscapeOrganizerResult) {
        if (it.selectedLandscapeId == null) {
            c1.busy = true
        } else {
            if (landscapeInfo.trialDaysCounter == 0) {
                landscapeInfo.setTrialTimestamp(0 )
                landscapeInfo.setRewardedTrial(false )
            }
            c1.buy()
        }
        // Runs on both branches, pairing with onBeforeNativeWindowOpen().
        n.onAfterNativePopupClosed()
    }

    /**
     * Dismissing the ended-trial panel is treated as giving up the landscape.
     */
    private fun onTrialDialogCancelled() {
        resetToVillage()
    }

    /**
     * Without a loaded manifest, the title stays "?" and no cover id is set. The missing manifest
     * is reported to the crash reporter, but the panel is still built, with days left taken from
     * the trial counter.
     */
    private fun showFullVersionDialog() {
        val landscapeInfo: LandscapeInfo? = LandscapeInfoCollection.getOrNull(this.landscapeId)
        var coverId: String? = null
        var title = "?"

        if (landscapeInfo!!.hasManifest ) {
            var s: String = landscapeInfo.manifest.name ?: error("Required value was null.")
            title = LocalizedStrings.translate(s)
            coverId = landscapeInfo.manifest.coverId
        }
        else {
            CrashReporter.recordException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
        }
        var s: String = LocalizedStrings.formatString("\"{0}\" landscape is a part of Full Version.", title)
        var message: String = s + " " + LocalizedStrings.translate("However, you can try it now.")

        val nativeUi = window.nativeUi
        val info = nativeUi.createUnlockPanel(title, message, 1)
        info.setPurchaseLabel(LocalizedStrings.translate("Unlock landscape"))
        info.purchaseUrl = LocalizedStrings.translate("All the landscapes available in Full Version of YoWindow")
        // The panel is not dismissible, so this path finishes the guide through the reward event
        // listener below.
        info.dismissible = false
        info.subtitle = coverId
        info.daysLeft = landscapeInfo.trialDaysCounter
        info.unlockWith { }
        info.rewardEvent.add(object : ObjectEventListener<RewardedVideoResult> {
            override fun onEvent(eventObject: RewardedVideoResult) {
                // r1 is the outer guide, so cancelled and finish refer to it and not to the
                // listener object.
                val r1 = this@LandscapeTrialGuide
                if (!r1.cancelled) {
                    r1.finish()
                }
            }
        })
    }

    /**
     * Renders a native item naming the landscape ("?" without a manifest) with a three-days-left
     * description; its action leads to onUnlockedDialogClosed.
     */
    private fun showUnlockedDialog() {
        val landscapeInfo: LandscapeInfo = LandscapeInfoCollection.getOrNull(this.landscapeId) !!
        var s = "?"
        if (landscapeInfo.hasManifest ) {
            s = landscapeInfo.manifest.name ?: error("Required value was null.")
            s = LocalizedStrings.translate(s)
        }
        else {
            CrashReporter.recordException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
        }
        val m1 = host.window.nativeUi.createItem()
        m1.name = LocalizedStrings.formatString("Landscape \"{0}\" unlocked.", s)
        m1.description = LocalizedStrings.formatDaysLeft(3)
        m1.action = { item -> onUnlockedDialogClosed(item) }
        m1.render()
    }

    /**
     * The item argument is ignored; finish is skipped when the guide was cancelled.
     */
    private fun onUnlockedDialogClosed(it: Any?) {
        if (!this.cancelled) {
            finish()
        }
    }
}
