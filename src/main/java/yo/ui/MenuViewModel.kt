/*
 * Builds the main menu as two lists of MenuItem2: a short header list and the main item list.
 * buildItems clears and refills both lists from global state: device availability, build
 * capabilities, license and billing state, debug and capture flags, and remote config. It also
 * reads fields the host sets on this model, so those fields should be assigned before a build.
 * Assigning mode triggers a build. Each build first rebuilds the nested surprise menu, which reads
 * fiestaEnabled and amelieEnabled back from this model.
 */
package yo.ui

import rs.core.CoreConfig
import rs.core.locale.LocalizedStrings
import rs.core.random.RandomUtils
import rs.core.system.DeviceInfo
import rs.lib.mp.ui.UiViewModel
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.radar.YoRadar

class MenuViewModel: UiViewModel() {
    /**
     * Must be assigned before buildItems runs, including a run started by the mode setter. The
     * radar lookups read it, and an unassigned lateinit throws.
     */
    lateinit var locationInfo: LocationInfo
    var wallpaperAvailable = false
    var amelieEnabled = false
    var fiestaEnabled = false
    private val headerItems = ArrayList<MenuItem2>()
    val items = ArrayList<MenuItem2>()
    /**
     * Any assignment, even of the current value, rebuilds both lists at once. Only the value 2 is
     * checked, and it adds Report Weather on release builds running on real devices.
     */
    var mode: Int = 1
        set(value) {
            field = value
            buildItems()
        }
    /**
     * Created with a reference back to this model; it reads this model's flags only when
     * rebuildItems runs.
     */
    val surpriseMenu: SurpriseMenuViewModel = SurpriseMenuViewModel(this)

    fun buildItems() {
        // Rebuilt first so the surprise items reflect the flags as they stand for this build.
        surpriseMenu.rebuildItems()
        headerItems.clear()
        headerItems.add(MenuItem2("update_weather", "refresh", LocalizedStrings.translate("Update Weather")))
        headerItems.add(MenuItem2("surprises", "cake", LocalizedStrings.translate("Surprises")))
        if (DeviceInfo.isAvailable()) {
            if (AppBuild.isAlarmClockSupported()) {
                headerItems.add(MenuItem2("alarm_clock", null, LocalizedStrings.translate("Alarm Clock")))
            }
        }

        items.clear()


        if (DeviceInfo.isAvailable()) {
            val licenseManager = YoModel.licenseManager
            val billingModel = YoModel.billingModel
            // The first part is (isFree and not isTemporaryUnlimitedRu) or
            // isTemporaryUnlimitedUser, and it is then vetoed by
            // isTemporaryUnlimitedUnableToPayRu. For example, isFree=true with both regional flags
            // false gives true before the filters below.
            var showBuyItem = (licenseManager.isFree
                    && !licenseManager.isTemporaryUnlimitedRu
                    || billingModel.isTemporaryUnlimitedUser)
                    && !licenseManager.isTemporaryUnlimitedUnableToPayRu
            // Each following step can only clear the flag: a non-ads build, a trial, store shots
            // or video capture hides the buy item.
            showBuyItem = showBuyItem && AppBuild.isAdsBuild()
            showBuyItem = showBuyItem && !licenseManager.isTrial
            showBuyItem = showBuyItem && !CoreConfig.storeShotsEnabled
            showBuyItem = showBuyItem && !CoreConfig.videoCaptureEnabled
            if (showBuyItem) {
                val variants = arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
                // A variant is picked at random on every build. details keeps the untranslated
                // variant, while the visible label is its translation.
                var details = RandomUtils.rand(variants)
                val label = LocalizedStrings.translate(details)
                val item = MenuItem2("buy_unlimited", 3, "yowindow_circle", label)
                item.selected = true
                item.details = details
                val percent = licenseManager.discountPercent
                // Only in sale mode does the item get a discount subtitle, its time fields and
                // enabled=true. Otherwise those fields keep their defaults.
                if (licenseManager.isSaleMode()) {
                    item.subtitle = LocalizedStrings.formatString("Sale! {0}% off", "" + percent)
                    item.endTime = 0xff2fa900
                    item.startTime = 0xffffffff
                    item.enabled = true
                }
                items.add(item)
            }
        }

        // Log entries appear only in debug builds; the widget log entry is added only when that
        // build also runs on an emulator.
        if (CoreConfig.debugBuild) {
            var emailLogItem = MenuItem2("email_log", null, LocalizedStrings.translate("EMail log"))
            emailLogItem.tooltip = "\u2709\ufe0f"
            items.add(emailLogItem)
            if (DeviceInfo.isEmulator()) {
                emailLogItem = MenuItem2("email_widget_log", null, LocalizedStrings.translate("EMail widget log"))
                emailLogItem!!.tooltip = "📧"
                items.add(emailLogItem)
            }
        }

        // Test is shown for a debug build or when runtime debug mode is on. The Debug item below
        // ends up under the same condition.
        var debug = CoreConfig.debugBuild || DebugOptions.isDebugMode()

        if (debug) {
            var testItem = MenuItem2("test", null, "Test")
            testItem.tooltip = "🚀"
            items.add(testItem)
        }

        if (DebugOptions.isDebugMode()) {
            debug = true
        } else if (CoreConfig.debugBuild) {
            debug = true
        }
        if (debug) {
            var debugItem = MenuItem2("debug", null, "Debug")
            debugItem.tooltip = "🍞"
            items.add(debugItem)
        }

        if (CoreConfig.captureFeatures) {
            if (CoreConfig.storeShotsEnabled) {
                items.add(MenuItem2("store_shots", null, LocalizedStrings.translate("Store shots")))
            }

            if (CoreConfig.videoCaptureEnabled) {
                items.add(MenuItem2("video_capture", null, LocalizedStrings.translate("Video capture")))
            }
        }

        // When the translation equals the English key, the label becomes Settings. Any other
        // translation is kept as it is.
        var label = LocalizedStrings.translate("Options")
        if (label == "Options") {
            label = "Settings"
        }
        items.add(MenuItem2("settings", "settings", label))

        if (mode == 2 && DeviceInfo.isReleaseMode() && !DeviceInfo.isEmulator()) {
            items.add(MenuItem2("report_weather", "report_weater", LocalizedStrings.translate("Report Weather")))
        }


        items.add(MenuItem2("weather", "cloud_queue_grey", LocalizedStrings.translate("Weather")))
        items.add(MenuItem2("landscape", "landscape", LocalizedStrings.translate("Landscape")))

        // Label and icon are looked up even when radar is not shown. The item is added only if the
        // location has radar and the build supports it.
        val radarAvailable = YoRadar.isRadarAvailable(locationInfo) && AppBuild.isRadarSupported()
        val radarLabel = YoRadar.findRadarLabel(locationInfo)
        val radarIconId = YoRadar.findRadarIconId(locationInfo)
        if (radarAvailable) {
            val radarValue = "radar"
            items.add(MenuItem2(radarValue, radarIconId, radarLabel))
        }

        if (DeviceInfo.isAvailable()) {
            if (AppBuild.isShareSupported()) {
                // When share is supported, a separator is added right before Share.
                items.add(MenuItem2.createSeparator())
                items.add(MenuItem2("share", "share", LocalizedStrings.translate("Share")))
            }
        }
        if (wallpaperAvailable && AppBuild.isWallpaperSupported()) {
            items.add(MenuItem2("wallpaper", "wallpaper", LocalizedStrings.translate("Set As Wallpaper")))
        }

        if (DeviceInfo.isAvailable()) {
            if (AppBuild.isRateSupported()) {
                val options = GeneralOptions
                // The entry is shown if isRateSeenMoreThanYearAgo is true or
                // isRateClickedMoreThanDayAgo is false. It is hidden only when the prompt was not
                // seen over a year ago and was clicked over a day ago.
                if (options.isRateSeenMoreThanYearAgo() || !options.isRateClickedMoreThanDayAgo()) {
                    val rateLabel = LocalizedStrings.translate("Rate YoWindow")
                    items.add(MenuItem2("rate", "heart", rateLabel))
                }
            }
        }

        // Both branches use the id help, so selecting either means the same action; only the icon
        // and label differ on emulators.
        if (DeviceInfo.isEmulator()) {
            items.add(MenuItem2("help", "send", LocalizedStrings.translate("Report issue")))
        } else {
            items.add(MenuItem2("help", "ambulance", LocalizedStrings.translate("Problem?")))
        }

        // The remote text must be non-null and non-empty. notAd decides who sees the entry and the
        // number passed as its second argument: 0 when it is not an ad, 3 otherwise, the same
        // number the buy item uses.
        val text = YoModel.remoteConfig.getString("overflow_notification_text")
        if (text != "" && text != null) {
            val notAd = YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
            // Ad notifications are shown to free users only
            if (notAd || YoModel.licenseManager.isFree) {
                val icon = if (notAd) 0 else 3
                items.add(MenuItem2("notification", icon, "yowindow_circle", LocalizedStrings.translate(text)))
            }
        }
    }

    /**
     * Nothing to release; the lists stay as last built.
     */
    override fun onDispose() {
    }

    companion object {

    }
}
