/*
 * Builds the Advanced settings list as one ItemGroup. Each switch starts from a GeneralOptions
 * value and writes user changes straight back through a listener. Titled items carry only an id, a
 * title and an enabled flag. Whether an item is enabled depends on the license, the build's ad and
 * account support, remote config, the current locale language and debug mode.
 */
package yo.mp.ui.settings

import rs.core.CoreConfig
import rs.core.locale.LocalizedStrings
import rs.core.locale.LocalizedStrings.translate
import yo.core.AppBuild
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.ui.settings.core.ItemGroup
import yo.ui.settings.core.SwitchItem
import yo.ui.settings.core.TitledItem

class AdvancedSettings : SettingsScreen() {
    /**
     * Translated once, when the screen is constructed.
     */
    private val titleText = translate("Advanced")

    override fun getTitle(): String {
        return titleText
    }

    override fun buildSettings() {
        // Clearing first lets the screen be rebuilt without duplicating items or leaving the
        // change listener on old ones.
        clear()
        val mainGroup = ItemGroup("main", null)
        addItem(mainGroup)
        val funItem = SwitchItem("fun", translate("I want to have fun"))
        funItem.summary = translate("Enable surprises")
        funItem.checked.value = GeneralOptions.funOptions.isEnabled
        funItem.checked.listen { GeneralOptions.funOptions.isEnabled = it }
        mainGroup.addItem(funItem)

        val exitConfirmationItem = SwitchItem("exit_confirmation", translate("Exit confirmation"))
        // Enabled only for free licenses on builds that support ads.
        exitConfirmationItem.isEnabled = YoModel.licenseManager.isFree && AppBuild.supportsAds()
        exitConfirmationItem.checked.value = GeneralOptions.showExitConfirmation
        exitConfirmationItem.checked.listen { GeneralOptions.showExitConfirmation = it }
        mainGroup.addItem(exitConfirmationItem)

        val adSplashItem = SwitchItem("no_ads_on_launch", translate("Disable ads on app launch"))
        // Additionally needs remote config to allow the post-splash interstitial.
        adSplashItem.isEnabled = YoModel.licenseManager.isFree && AppBuild.supportsAds() && YoModel.remoteConfig.toShowPostSplashInterstitial()
        adSplashItem.checked.value = GeneralOptions.skipPsi
        adSplashItem.checked.listen { GeneralOptions.skipPsi = it }
        mainGroup.addItem(adSplashItem)

        val enableAnimateLandscapes = SwitchItem("animate_photo_landscapes", translate("Animate photo-landscapes"))
        // Enabled only when the remote flag is true; the stored value is still shown either way.
        enableAnimateLandscapes.isEnabled = YoModel.remoteConfig.getBoolean("photo_landscape_magic_parallax")
        enableAnimateLandscapes.checked.value = GeneralOptions.animatePhotoLandscapes
        enableAnimateLandscapes.checked.listen { GeneralOptions.animatePhotoLandscapes = it }
        mainGroup.addItem(enableAnimateLandscapes)

        val domainItem = TitledItem("root_domain", translate("Server"))
        // Enabled only when the current locale's language code is "ru".
        domainItem.isEnabled = LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocaleValue()) == "ru"
        mainGroup.addItem(domainItem)

        val advertisingItem = TitledItem("advertising", translate("Advertising"))
        // A null consent controller makes the comparison false, so the item stays disabled.
        advertisingItem.isEnabled = YoModel.licenseManager.isFree && AppBuild.supportsAds() && (YoModel.ad.consentController?.isDestroyed() == true)
        mainGroup.addItem(advertisingItem)

        val betaUpdatesItem = SwitchItem("check_beta_updates", translate("Check for beta version updates"))
        betaUpdatesItem.checked.value = GeneralOptions.appUpdateOptions.checkBetaUpdates
        betaUpdatesItem.checked.listen { GeneralOptions.appUpdateOptions.checkBetaUpdates = it }
        mainGroup.addItem(betaUpdatesItem)

        val blockedAccountsItem = TitledItem("blocked_accounts", translate("Blocked accounts"))
        blockedAccountsItem.isEnabled = AppBuild.supportsAccounts()
        mainGroup.addItem(blockedAccountsItem)

        val shadowBannedAccountsItem = TitledItem("banned_accounts", translate("Shadow-banned accounts"))
        shadowBannedAccountsItem.isEnabled = CoreConfig.isDebug && AppBuild.supportsAccounts()
        mainGroup.addItem(shadowBannedAccountsItem)

        val sendReportItem = TitledItem("send_report", translate("Send report"))
        sendReportItem.isEnabled = true
        mainGroup.addItem(sendReportItem)

        val showDeviceTimeForHomeItem = SwitchItem("show_device_time_for_home", translate("Show device time for home location"))
        val homeInfo = LocationInfos.get(YoModel.locationManager.homeId)
        // The default comes from whether the home location can use the device time zone. An
        // explicitly stored choice (non-null) overrides it.
        showDeviceTimeForHomeItem.checked.value = homeInfo.canUseDeviceTimeZone()
        val guiTimeZone = GeneralOptions.showDeviceTimeZoneForHome
        if (guiTimeZone != null) {
            showDeviceTimeForHomeItem.checked.value = guiTimeZone
        }
        showDeviceTimeForHomeItem.checked.listen { GeneralOptions.showDeviceTimeZoneForHome = it }
        // Example: the home location cannot use the device zone and nothing is stored, so the
        // switch is unchecked and disabled. Once a choice is stored, it stays editable.
        showDeviceTimeForHomeItem.isEnabled = homeInfo.canUseDeviceTimeZone() || GeneralOptions.showDeviceTimeZoneForHome != null
        mainGroup.addItem(showDeviceTimeForHomeItem)
    }

    companion object
}
