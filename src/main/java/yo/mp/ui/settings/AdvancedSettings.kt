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
    private val titleText = translate("Advanced")

    override fun getTitle(): String {
        return titleText
    }

    /**
     * Clearing first keeps repeated builds from duplicating items and listeners.
     */
    override fun buildSettings() {
        clear()
        val mainGroup = ItemGroup("main", null)
        addItem(mainGroup)
        val funItem = SwitchItem("fun", translate("I want to have fun"))
        funItem.setSummary(translate("Enable surprises"))
        funItem.checked.setValue(GeneralOptions.funOptions.isEnabled())
        // Switches write straight into GeneralOptions; persisting is left to saveOptions.
        funItem.checked.listen { GeneralOptions.funOptions.setEnabled(it) }
        mainGroup.addItem(funItem)

        val exitConfirmationItem = SwitchItem("exit_confirmation", translate("Exit confirmation"))
        // Enabled only for free licenses in builds that support ads.
        exitConfirmationItem.setEnabled(YoModel.licenseManager.isFree && AppBuild.supportsAds())
        exitConfirmationItem.checked.setValue(GeneralOptions.showExitConfirmation)
        exitConfirmationItem.checked.listen { GeneralOptions.showExitConfirmation = it }
        mainGroup.addItem(exitConfirmationItem)

        val adSplashItem = SwitchItem("no_ads_on_launch", translate("Disable ads on app launch"))
        // Also needs remote config to allow the post-splash interstitial.
        adSplashItem.setEnabled(YoModel.licenseManager.isFree && AppBuild.supportsAds() && YoModel.remoteConfig.toShowPostSplashInterstitial())
        adSplashItem.checked.setValue(GeneralOptions.skipPsi)
        adSplashItem.checked.listen { GeneralOptions.skipPsi = it }
        mainGroup.addItem(adSplashItem)

        val enableAnimateLandscapes = SwitchItem("animate_photo_landscapes", translate("Animate photo-landscapes"))
        enableAnimateLandscapes.setEnabled(YoModel.remoteConfig.getBoolean("photo_landscape_magic_parallax"))
        enableAnimateLandscapes.checked.setValue(GeneralOptions.animatePhotoLandscapes)
        enableAnimateLandscapes.checked.listen { GeneralOptions.animatePhotoLandscapes = it }
        mainGroup.addItem(enableAnimateLandscapes)

        val domainItem = TitledItem("root_domain", translate("Server"))
        // Enabled only when the current locale's language code is "ru".
        domainItem.setEnabled(LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocaleValue()) == "ru")
        mainGroup.addItem(domainItem)

        val advertisingItem = TitledItem("advertising", translate("Advertising"))
        // A missing consent controller leaves this disabled; it must exist and be destroyed.
        advertisingItem.setEnabled(YoModel.licenseManager.isFree && AppBuild.supportsAds() && (YoModel.ad.consentController?.isDestroyed() == true))
        mainGroup.addItem(advertisingItem)

        val betaUpdatesItem = SwitchItem("check_beta_updates", translate("Check for beta version updates"))
        betaUpdatesItem.checked.setValue(GeneralOptions.appUpdateOptions.isBetaUpdatesEnabled())
        betaUpdatesItem.checked.listen { GeneralOptions.appUpdateOptions.setBetaUpdatesEnabled(it) }
        mainGroup.addItem(betaUpdatesItem)

        val blockedAccountsItem = TitledItem("blocked_accounts", translate("Blocked accounts"))
        blockedAccountsItem.setEnabled(AppBuild.supportsAccounts())
        mainGroup.addItem(blockedAccountsItem)

        val shadowBannedAccountsItem = TitledItem("banned_accounts", translate("Shadow-banned accounts"))
        // Only in debug builds that support accounts.
        shadowBannedAccountsItem.setEnabled(CoreConfig.isDebug && AppBuild.supportsAccounts())
        mainGroup.addItem(shadowBannedAccountsItem)

        val sendReportItem = TitledItem("send_report", translate("Send report"))
        sendReportItem.setEnabled(true)
        mainGroup.addItem(sendReportItem)

        val showDeviceTimeForHomeItem = SwitchItem("show_device_time_for_home", translate("Show device time for home location"))
        val homeInfo = LocationInfos.getById(YoModel.locationManager.resolveHomeId())
        // Defaults to whether the home location can use the device time zone; a stored non-null
        // option overrides it.
        showDeviceTimeForHomeItem.checked.setValue(homeInfo.canUseDeviceTimeZone())
        val guiTimeZone = GeneralOptions.showDeviceTimeZoneForHome
        if (guiTimeZone != null) {
            showDeviceTimeForHomeItem.checked.setValue(guiTimeZone)
        }
        showDeviceTimeForHomeItem.checked.listen { GeneralOptions.showDeviceTimeZoneForHome = it }
        // Stays enabled when a choice was already stored, even if the home location no longer
        // allows the device time zone.
        showDeviceTimeForHomeItem.setEnabled(homeInfo.canUseDeviceTimeZone() || GeneralOptions.showDeviceTimeZoneForHome != null)
        mainGroup.addItem(showDeviceTimeForHomeItem)
    }

    companion object
}
