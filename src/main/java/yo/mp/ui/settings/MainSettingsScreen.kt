/*
 * Builds the main options screen as a tree of item groups (main, sound, weather, view, more),
 * working out each entry's enabled and visible flags from license, billing, remote-config and
 * build flags. buildSettings calls clear() before adding anything, so each call rebuilds the list
 * from the current state. Switch and integer items send user changes through companion helpers
 * into the option stores for sound volume, parallax, the links bar and immersive mode.
 * Device-dependent entries are added only when DeviceInfo.isAvailable. The links-bar switch can
 * also call onPurchaseRequest, which the host sets.
 */
package yo.mp.ui.settings

import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.unit.UnitSystems
import rs.lib.mp.billing.StoreNames
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.ui.settings.core.IntegerItem
import yo.ui.settings.core.ItemGroup
import yo.ui.settings.core.SwitchItem
import yo.ui.settings.core.TitledItem

class MainSettingsScreen :
  SettingsScreen() {
    /**
     * Set by the host and called by applyCopyrightBar when a free user tries to turn the links bar
     * off; while it is null the safe call does nothing.
     */
    var onPurchaseRequest: (() -> Unit)? = null

    override fun getTitle(): String? = LocalizedStrings.getOptionsLabel()

    private fun findPurchase() = YoModel.billingModel.purchase

    private fun isSubscriptionActive(): Boolean = YoModel.licenseManager.isSubscriptionPowered()

    override fun buildSettings() {
      clear()
      val mainGroup = ItemGroup("main", null).also {
        addItem(it)
      }
      if (DeviceInfo.isAvailable) {
        TitledItem("download_new_version", LocalizedStrings.translate("Download new version!")).also {
          it.summary = LocalizedStrings.translate("You need to update YoWindow")
          it.isSelected = false
          // Enabled only when remote config reports a newer release and the build's store is not
          // the one excluded here.
          it.isEnabled = YoModel.remoteConfig.isNewReleaseAvailable && AppBuild.store != StoreType.HUAWEI
          it.isVisible = true
          mainGroup.addItem(it)
        }
      }

      if (DeviceInfo.isAvailable) {
        TitledItem("subscription", LocalizedStrings.translate("Subscription")).also {
          it.isSelected = false
          // Needs an active subscription with no purchase recorded in the billing model; in
          // temporary-unlimited mode the user must also be flagged as such. Example: active
          // subscription, no purchase, isTemporaryUnlimitedRu true and isTemporaryUnlimitedUser
          // false gives a disabled item.
          it.isEnabled = isSubscriptionActive() && findPurchase() == null &&
            (!YoModel.licenseManager.isTemporaryUnlimitedRu || YoModel.billingModel.isTemporaryUnlimitedUser)
          // Visibility is separate from the enabled rule above and uses
          // isTemporaryUnlimitedUnableToPayRu as it stands.
          it.isVisible = !YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu
          addItem(it)

        }

        TitledItem("get_full_version", LocalizedStrings.translate("Get Full Version")).also {
          it.summary = LocalizedStrings.translate("No ads") + ". " + LocalizedStrings.translate("Remove limitations") + "."
          it.isSelected = false
          it.isEnabled = YoModel.licenseManager.isFree && AppBuild.isRuDistribution
          // Runs after the license check, so an active subscription disables the item whatever the
          // license and distribution flags say.
          if (isSubscriptionActive()) {
            it.isEnabled = false
          }
          it.isVisible = true
          mainGroup.addItem(it)
        }
      }

      if (DeviceInfo.isAvailable) {
        TitledItem("notification", LocalizedStrings.translate("Notifications")).also {
          it.isEnabled = AppBuild.isNotificationsAvailable
          it.summary = LocalizedStrings.translate("Temperature in Status Bar")
          it.isSelected = false
          it.isVisible = true
          mainGroup.addItem(it)
        }

        TitledItem("wallpaper", "Android " + LocalizedStrings.translate("Wallpaper")).also {
          it.isSelected = false
          it.isEnabled = AppBuild.isWallpaperAvailable
          // Visibility follows the enabled flag, so builds without wallpaper support hide the
          // entry instead of greying it out.
          it.isVisible = it.isEnabled
          mainGroup.addItem(it)
        }
      }

      if (DeviceInfo.isAvailable) {
        TitledItem("alarm_clock", LocalizedStrings.translate("Alarm Clock")).also {
          it.isEnabled = AppBuild.isAlarmClockAvailable
          it.summary = LocalizedStrings.translate("Wake up with YoWindow")
          it.isSelected = false
          it.isVisible = true
          mainGroup.addItem(it)
        }
      }

      ItemGroup("sound_category", LocalizedStrings.translate("Sound")).also { soundGroup ->
        addItem(soundGroup)
        IntegerItem("sound").also {
          it.isSelected = false
          // The stored volume is a fraction and the item holds an integer percent; 0.37 becomes
          // 37, and toInt truncates, so 0.375 also becomes 37.
          it.value.value = (SoundOptions.volume * 100).toInt()
          // The listener is registered after the initial value is set, so that assignment does not
          // write back to SoundOptions.
          it.value.add {
            setSoundVolume(it)
          }
          soundGroup.addItem(it)
        }
      }


      ItemGroup("weather_category", LocalizedStrings.translate("Weather")).also { weatherGroup ->
        addItem(weatherGroup)
        TitledItem("weather", LocalizedStrings.translate("Weather")).also {
          it.isSelected = false
          it.isVisible = true
          weatherGroup.addItem(it)
        }

        UnitsSettingsItem(LocalizedStrings.translate("Units")).also {
          it.isSelected = false
          it.isVisible = true
          weatherGroup.addItem(it)
        }
      }

      val viewGroup = ItemGroup("view", LocalizedStrings.translate("View")).also {
        addItem(it)
      }
      SwitchItem("parallax_effect", LocalizedStrings.translate("Parallax effect")).also {
        it.summary = LocalizedStrings.translate("An illusion of 3D space when you tilt the device")
        it.isSelected = false
        it.isEnabled = AppBuild.isParallaxAvailable
        it.checked.value = GeneralOptions.parallaxOptions.isEnabled
        it.checked.add {
          setParallaxEnabled(it)
        }
        viewGroup.addItem(it)
      }

      SwitchItem("show_copyright_bar", LocalizedStrings.translate("Show links bar at the bottom")).also {
        // The summary is set only for free users; the switch stays enabled, so toggling it still
        // reaches applyCopyrightBar.
        if (YoModel.licenseManager.isFree) it.summary = LocalizedStrings.translate("Available in Full Version")
        it.checked.value = UiOptions.toShowCopyrightBar
        it.checked.add { isChecked ->
          applyCopyrightBar(it, this@MainSettingsScreen, isChecked)
        }
        viewGroup.addItem(it)
      }

      if (DeviceInfo.isAvailable) {
        SwitchItem("full_screen", LocalizedStrings.translate("Full Screen")).also {
          // Disabled for the build flavour flagged in AppBuild; the checked state is still read
          // from GeneralOptions.
          it.isEnabled = !AppBuild.isXiaomi
          it.isSelected = false
          it.checked.value = GeneralOptions.isImmersiveMode()
          // The passed value is ignored because applyFullScreen reads item.checked.value itself.
          it.checked.add { _ ->
            applyFullScreen(it)
          }
          viewGroup.addItem(it)
        }
      }


      // The view group is enabled when at least one of its items is enabled
      viewGroup.isEnabled = viewGroup.items.fold(false) { initial, item -> initial || item.isEnabled  }

      val moreGroup = ItemGroup("more", LocalizedStrings.translate("More")).also {
        addItem(it)
      }

      TitledItem("advanced", LocalizedStrings.translate("Advanced")).also {
        it.isSelected = false
        it.isVisible = true
        moreGroup.addItem(it)
      }

      if (DeviceInfo.isAvailable) {
        TitledItem("widgets", LocalizedStrings.translate("Widgets")).also {
          it.isSelected = false
          it.isEnabled = AppBuild.isWidgetsAvailable
          it.isVisible = it.isEnabled
          moreGroup.addItem(it)
        }
      }


      if (DeviceInfo.isAvailable) {
        TitledItem("subscription_settings", LocalizedStrings.translate("Subscription")).also {
          it.isSelected = false
          val purchase = findPurchase()
          // The purchase != null check lets purchase.getServiceId() be called without a null
          // check. Enabling also requires that neither the purchase's service nor the build's
          // store is one of the excluded stores.
          it.isEnabled = isSubscriptionActive() && purchase != null &&
            ((purchase.getServiceId() != StoreNames.getRuStore()) && AppBuild.store != StoreType.RUSTORE && AppBuild.store != StoreType.APPBAZAR)
          // Visibility comes only from isUnlimitedSubscribed, so a subscribed user can see this
          // entry greyed out when the enabled rule fails.
          it.isVisible = YoModel.billingModel.isUnlimitedSubscribed
          moreGroup.addItem(it)
        }
      }


      if (DeviceInfo.isAvailable) {
        TitledItem("rate", LocalizedStrings.translate("Rate YoWindow")).also {
          it.isEnabled = AppBuild.isRateAvailable
          it.isSelected = false
          it.isVisible = true
          moreGroup.addItem(it)
        }
      }

      TitledItem("about", LocalizedStrings.translate("About")).also {
        it.isSelected = false
        it.isVisible = true
        moreGroup.addItem(it)
      }

      TitledItem("subscription_for_people", LocalizedStrings.translate("Get Full Version"))
        .also {
          it.summary =
            LocalizedStrings.translate("No ads") + ". " + LocalizedStrings.translate("Remove limitations") + "."
          it.isSelected = false
          // Enabled for free users of the regional distribution in temporary-unlimited mode who
          // are not yet flagged as temporary-unlimited users. This is the opposite of the extra
          // condition on the "subscription" entry. The item is created late but goes into
          // mainGroup.
          it.isEnabled =
            YoModel.licenseManager.isFree && AppBuild.isRuDistribution
              && YoModel.licenseManager.isTemporaryUnlimitedRu && !YoModel.billingModel.isTemporaryUnlimitedUser
          it.isSelected = false
          mainGroup.addItem(it)
        }
      DebugSettingsItem().also {
        it.isSelected = false
        it.isVisible = true
        moreGroup.addItem(it)
      }
    }

    override fun onDispose() {
    }

    /**
     * The summary is refreshed from UnitSystems each time the item is activated, so it reflects
     * the unit system chosen on the units screen.
     */
    class UnitsSettingsItem(name: String) : TitledItem(id = "units", title = name) {
      override fun onActivate() {
        summary = UnitSystems.getUnitsDescription()
      }
    }

    class DebugSettingsItem : TitledItem(id = "debug", "Debug") {
      /**
       * Debug mode is re-checked on each activation, so the entry's enabled state follows
       * DebugOptions without a rebuild.
       */
      override fun onActivate() {
        isEnabled = DebugOptions.isDebugMode
      }
    }

    companion object {
      private fun setParallaxEnabled(value: Boolean) {
        GeneralOptions.parallaxOptions.isEnabled = value
      }

      /**
       * Paying users get the switch value written straight to UiOptions. For free users UiOptions
       * is never changed: switching off sets the switch back on, and the nested call with true
       * returns early, before the purchase request runs.
       */
      private fun applyCopyrightBar(item: SwitchItem, screen: MainSettingsScreen, isChecked: Boolean) {
        // Free users cannot hide the bar; offer the purchase instead
        if (YoModel.licenseManager.isFree) {
          // The switch set back on below calls this again: the offer answers the user's switch-off.
          if (isChecked) return
          item.checked.value = true
          screen.onPurchaseRequest?.invoke()
          return
        }

        UiOptions.toShowCopyrightBar = isChecked
      }

      private fun applyFullScreen(item: SwitchItem) {
        // Reads the switch's current state.
        GeneralOptions.setImmersiveMode(item.checked.value)
      }

      private fun setSoundVolume(value: Int) {
        // Converts the percent back to a fraction with float division, so 37 becomes 0.37f;
        // dividing by the integer 100 would give 0.
        SoundOptions.volume = value / 100f
      }
    }
  }
