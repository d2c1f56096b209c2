/*
 * Chooses which one-off guide the main screen shows next, and builds a few plain dialogs. Each
 * tryShow* method walks its candidates in a fixed priority order. It starts the first one whose
 * conditions hold through startGuide2 and returns true, or returns false when none applies. After
 * the swipe guide, tryShowHudGuide runs ScreenGuide, then chains through windowListener to the
 * app-update guide, the inspector tutorial and finally the feature guide. The guides reach the
 * fragment and activity through mainFragment and share state in GeneralOptions and PrefsStore.
 */
package yo.activity.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import rs.core.AppContext
import rs.core.android.isInstalledOnExternalStorage
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.core.util.StorageUtil
import rs.lib.android.util.AlarmUtil
import yo.activity.MainFragment
import yo.alarm.lib.AlarmInfo
import yo.app.AndroidWindow
import yo.app.R
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore
import yo.host.model.options.HostOptions2
import yo.lib.mp.guide.Guide
import yo.lib.mp.guide.GuideController
import yo.lib.mp.guide.NewLandscapeGuide
import yo.lib.mp.guide.OpenAnyLandscapeGuide
import yo.lib.mp.guide.PhotoLandscapeGuide
import yo.lib.mp.guide.RadarPreviewGuide
import yo.lib.mp.guide.SberPublishGuide
import yo.lib.mp.guide.ScreenGuide
import yo.lib.mp.guide.TimedGuide
import yo.lib.mp.guide.WaterPhotoGuide
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.window.YoWindow
import yo.os.resources.LayoutIds

class AndroidGuideController(win: YoWindow) : GuideController(win) {

    override fun onSwipeGuideFinished() {
        tryShowHudGuide()
    }

    override fun tryShowHudGuide(): Boolean {
        if (ScreenGuide.isEnabled()) {
            val guide: Guide = ScreenGuide(this)
            // When ScreenGuide finishes, windowListener disposes it and continues the chain
            // through hasPendingGuides.
            guide.finishedEvent.add(windowListener)
            startGuide2(guide)
            return true
        }
        // Returns true only if hasPendingGuides started another guide; false means the feature
        // guide was shown instead.
        return hasPendingGuides()
    }

    private val windowListener = object : ObjectEventListener<Guide> {
        override fun onEvent(value: Guide) {
            // A cancelled guide ends the chain here: currentGuide is cleared, but no update guide,
            // tutorial or feature guide follows.
            val canceled = value.cancelled
            value.dispose3()
            currentGuide = null
            if (canceled) return

            hasPendingGuides()
        }
    }

    private fun hasPendingGuides(): Boolean {
        // The flexible update guide needs an update controller on the fragment. The inspector
        // tutorial runs while it is incomplete and the inspector is hidden. Only when neither
        // applies does the feature guide show.
        if (mainFragment().appUpdateController != null && FlexibleAppUpdateGuide.need()) {
            startGuide2(FlexibleAppUpdateGuide(this))
            return true
        }
        if (!GeneralOptions.tutorial_inspector_complete && !UiOptions.Hud.inspector.isVisible) {
            startInspectorTutorial()
            return true
        }
        onGuidesComplete()
        return false
    }

    /** The guides of the start are over: the feature guide follows, as after the inspector tutorial. */
    private fun onGuidesComplete() {
        showFeatureGuide()
    }

    private inner class ExternalStorageWarningGuide(host: AndroidGuideController) : TimedGuide(host) {
        override fun launch() {
            // The guide disposes itself right after the dialog is shown, so the open dialog is not
            // tied to the guide's lifetime.
            showWarning()
            dispose3()
        }
    }

    private fun showWarning() {
        // The layout must contain a CheckBox with id alert_checkbox, or the !! below throws.
        val view = View.inflate(mainFragment().activity, LayoutIds.alertWithCheckbox, null)
        val checkbox = view.findViewById<CheckBox>(R.id.alert_checkbox)!!
        // Checked by default, so pressing OK untouched keeps the alert on. Unchecking and pressing
        // OK turns showExternalStorageAlert off, while cancelling leaves it unchanged.
        checkbox.isChecked = true
        checkbox.text = LocalizedStrings.translate("Show again")

        val builder = AlertDialog.Builder(mainFragment().activity)

        val title = LocalizedStrings.translate("YoWindow installed on an external storage.")
        val message = LocalizedStrings.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).")
        builder.setMessage(message)
            .setView(view)
            .setCancelable(true)
            .setTitle(title)
            .setPositiveButton("OK") { _: DialogInterface, _: Int ->
                GeneralOptions.showExternalStorageAlert = checkbox.isChecked
            }

        val alert = builder.create()
        alert.show()
    }

    fun mainFragment(): MainFragment {
        val androidWindow = window as AndroidWindow
        // Both casts throw ClassCastException if the window is not an AndroidWindow or its
        // fragment is not a MainFragment.
        return androidWindow.fragment as MainFragment
    }

    override fun tryShowPromoGuide(): Boolean {
        if (PaymentIsBackGuide.shouldShowPaymentGuide()) {
            val guide: TimedGuide = PaymentIsBackGuide(this)
            guide.immediate = true
            startGuide2(guide)
            return true
        } else {
            // The externalStorage analytics event is sent on every call that gets past the payment
            // guide, before any other check.
            val external = isInstalledOnExternalStorage(AppContext.context)
            val params = HashMap<String, String>()
            params["action"] = StorageUtil.formatAction(external)
            Analytics.sendEvent("externalStorage", params)
            if (GeneralOptions.showExternalStorageAlert && external) {
                val guide = ExternalStorageWarningGuide(this)
                startGuide2(guide)
                return true
            } else {
                val model = YoModel
                val locationId = model.locationManager.currentLocationId
                if (LocationLandscapeUtil.findLandscapesToNotifyAbout(locationId).isNotEmpty()) {
                    // With landscape notifications off, the landscapes are marked notified and the
                    // pending flag below is cleared, so these two branches stop matching on later
                    // calls.
                    if (HostOptions2.isLandscapeNotification) {
                        val guide = NewLandscapesGuide(this)
                        startGuide2(guide)
                        return true
                    }
                    LocationLandscapeUtil.markAllLandscapesNotified(locationId)
                }
                if (PrefsStore.isNewLandscapesNotificationPending) {
                    if (HostOptions2.isLandscapeNotification) {
                        val guide2 = NewLandscapesGuide(this)
                        guide2.showWelcomeDialog = true
                        startGuide2(guide2)
                        return true
                    }
                    PrefsStore.setNewLandscapesNotificationPending(false)
                }

                // Each of these branches needs an install version code under its threshold and an
                // unseen feature; the radar guide also needs the show_radar_button remote flag.
                if (GeneralOptions.installVersionCodeInt < 1306 && !GeneralOptions.isFeatureSeen("unlimitedRadar")
                    && model.remoteConfig.getBoolean("show_radar_button")
                ) {
                    val guide = RadarPreviewGuide(this)
                    startGuide2(guide)
                    return true
                }

                if (GeneralOptions.installVersionCodeInt < 1335 && !GeneralOptions.isFeatureSeen("waterOnPhoto")) {
                    val guide = WaterPhotoGuide(this)
                    startGuide2(guide)
                    return true
                }

                // Needs a Russian-region location, Russian UI strings, a non-empty
                // sber_publish_url remote value and an unseen sberPublish feature.
                if (LocationInfos.get(locationId).isRussianRegion() && LocalizedStrings.isRussian
                    && model.remoteConfig.getString("sber_publish_url") != ""
                    && !GeneralOptions.isFeatureSeen("sberPublish")
                ) {
                    val guide = SberPublishGuide(this)
                    startGuide2(guide)
                    return true
                }
                if (GeneralOptions.installVersionCodeInt <= 1344) {
                    // Shown only on RuStore builds, and only while openAnyLandscapeSeen is false.
                    if (AppBuild.storeType == StoreType.RUSTORE && !GeneralOptions.openAnyLandscapeSeen) {
                        val guide = RuStoreSubscriptionGuide(this)
                        startGuide2(guide)
                        return true
                    }
                }
                // Last candidate: older installs that have not completed the tutorial and HUD.
                if (GeneralOptions.installVersionCodeInt < 1078 && !GeneralOptions.isTutorialAndHudComplete()) {
                    val guide = OpenAnyLandscapeGuide(this)
                    startGuide2(guide)
                    return true
                }
            }
        }
        return false
    }

    override fun tryShowSystemGuide(): Boolean {
        // Priority: ocean update, photo landscape, background location, alarm warning, temperature
        // notification, exact alarm, then migration.
        if (showOceanUpdateGuide()) {
            return true
        }
        val isDaytime = LocationInfos.get(YoModel.locationManager.currentLocationId).isDaytime(TimeUtil.now())
        if (!GeneralOptions.photo_landscape_made && AppBuild.isPhotoLandscapeEnabled()) {
            // A threshold of -1 skips the offer. Otherwise, with threshold 5, the guide appears
            // from the fifth session on, and only in daytime.
            val threshold = GeneralOptions.getOfferLaunchCount("photoLandscape")
            if (threshold != -1L && PrefsStore.activitySessionCount >= threshold && isDaytime) {
                startGuide2(PhotoLandscapeGuide(this))
                return true
            }
        }
        if (LocationPermissionGuide.shouldShowBackgroundLocation(mainFragment().requireActivity())) {
            startGuide2(LocationPermissionGuide(this))
            return true
        }
        // shouldShowAlarmWarning runs first, so it can reset the stamp to 0 even in builds where
        // isAlarmClockEnabled is false.
        if (AlarmClockGuide.shouldShowAlarmWarning(mainFragment().requireContext()) && AppBuild.isAlarmClockEnabled()) {
            startGuide2(AlarmClockGuide(this))
            return true
        }
        // The same -1 and session-count rule applies here as for the photo landscape offer.
        val temperatureThreshold = GeneralOptions.getOfferLaunchCount("temperatureNotificationMissing")
        if (TemperatureNotificationGuide.canShowReminderGuide() && temperatureThreshold != -1L
            && PrefsStore.activitySessionCount >= temperatureThreshold
        ) {
            startGuide2(TemperatureNotificationGuide(this))
            return true
        }
        if (AppBuild.isAlarmClockEnabled() && !AlarmUtil.canScheduleExactAlarms2(mainFragment().requireContext())) {
            val alarms = AlarmInfo.getAlarms(mainFragment().requireContext().contentResolver, null, *arrayOf<String?>(null))
            // The guide starts only if at least one returned alarm is enabled.
            if (alarms.any { it.enabled }) {
                val guide: TimedGuide = ExactAlarmGuide(this)
                guide.immediate = true
                startGuide2(guide)
                return true
            }
        }
        if (MigrationGuide.shouldShowMigration(mainFragment().requireContext())) {
            startGuide2(MigrationGuide(this))
            return true
        }
        return false
    }

    private fun showOceanUpdateGuide(): Boolean {
        val featureId = "com.yowindow.ocean" + "-update"
        // Applies only to installs at or below version code 1045, until the ocean-update feature
        // is seen. guide.featureId passes that id to the guide.
        if (!GeneralOptions.isFeatureSeen(featureId) && GeneralOptions.installVersionCodeInt <= 1045) {
            val guide = NewLandscapeGuide(this, "com.yowindow.ocean", "ocean_promo_512")
            val window = guide.promoPanel

            window.caption = LocalizedStrings.translate("Updated")
            // Throws if the ocean landscape info is absent (!!) or if its manifest has no name
            // (checkNotNull).
            val name = checkNotNull(LandscapeInfoCollection.getOrNull("com.yowindow.ocean")!!.manifest.name)
            window.buttonText = LocalizedStrings.translate(name) + " - " + LocalizedStrings.translate("Updated")

            val description = StringBuilder()
            description.append("\uD83D\uDC33\u26F5\uD83D\uDEF3\uFE0F ")
            description.append(LocalizedStrings.translate("Fish and ships"))
            window.message = description.toString()
            guide.featureId = featureId
            startGuide2(guide)
            return true
        }
        return false
    }

    /**
     * title and message may be null; the positive button opens url through DeviceInfo.
     */
    fun showUpdateDialog(title: String?, message: String?, url: String) {
        val builder = AlertDialog.Builder(mainFragment().activity)
        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(LocalizedStrings.translate("Open")) { _: DialogInterface, _: Int ->
                DeviceInfo.openUrl(url)
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Uses a fixed message; the Update button opens the store page through YoModelHelper.
     */
    fun showUpdateRequired(title: String?) {
        val message = LocalizedStrings.translate("You need to update YoWindow")
        val builder = AlertDialog.Builder(mainFragment().activity)
        builder.setMessage(message)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(title)
            .setPositiveButton(
                LocalizedStrings.translate("Update")
            ) { _: DialogInterface, _: Int ->
                val fragment = mainFragment()
                YoModelHelper.openStoreRatePage(fragment.requireActivity())
            }
        val alert = builder.create()
        alert.show()
    }

}
