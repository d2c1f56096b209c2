/*
 * Builds a debug settings screen in which each switch or choice mirrors one debug option. The
 * stored value is loaded into the item, and a subscribed handler writes each later change back to
 * DebugOptions, DebugOptions.parallax or DebugOptions2. buildSettings calls clear, then fills a
 * single group. The geolocation-monitor choice depends on device info and on the build or store
 * type. The minimal-hours choice is shown only in debug builds, and an early return can skip it
 * entirely.
 */
package yo.mp.ui.settings;

import kotlin.Unit;

import rs.core.CoreConfig;
import rs.core.locale.LocalizedStrings;
import rs.core.system.DeviceInfo;
import yo.core.AppBuild;
import yo.core.StoreType;
import yo.core.location.GeoLocationMonitor;
import yo.core.options.DebugOptions2;
import yo.lib.mp.model.options.DebugOptions;
import yo.ui.settings.core.ChoiceItem;
import yo.ui.settings.core.ItemGroup;
import yo.ui.settings.core.SwitchItem;

public final class DebugSettingsFragment extends SettingsScreen {
  /**
   * The title is translated once, when the fragment is constructed.
   */
  private final String title = LocalizedStrings.translate("Debug");

  /**
   * Each switch handler stores its boolean in one option and returns Unit for the subscribe
   * callback.
   */
  private static final Unit onNanoMonitorChanged(boolean visible) {
    DebugOptions.INSTANCE.setNanoMonitorVisible(visible);
    return Unit.INSTANCE;
  }

  private static final Unit onSplashAdsChanged(boolean disabled) {
    DebugOptions.INSTANCE.setSplashAdsDisabled(disabled);
    return Unit.INSTANCE;
  }

  /**
   * Both choice handlers reject a null selection with IllegalStateException instead of storing it.
   */
  private static final Unit onLocationServiceChanged(String serviceId) {
    DebugOptions2 options = DebugOptions2.INSTANCE;
    if (serviceId == null) {
      throw new IllegalStateException("Required value was null.");
    }
    options.setLocationServiceId(serviceId);
    return Unit.INSTANCE;
  }

  private static final Unit onMinHoursChanged(String value) {
    DebugOptions options = DebugOptions.INSTANCE;
    if (value == null) {
      throw new IllegalStateException("Required value was null.");
    }
    // The option keys are decimal strings from 6 to 24, so they parse; a non-numeric value would
    // throw NumberFormatException.
    options.setMinHoursToFillScreen(Integer.parseInt(value));
    return Unit.INSTANCE;
  }

  private static final Unit onDebugPanelChanged(boolean visible) {
    DebugOptions.INSTANCE.setPanelVisible(visible);
    return Unit.INSTANCE;
  }

  private static final Unit onParallaxPanelChanged(boolean visible) {
    DebugOptions.parallax.setPanelVisible(visible);
    return Unit.INSTANCE;
  }

  private static final Unit onVisibilityChanged(boolean visible) {
    DebugOptions.INSTANCE.setVisibilityVisible(visible);
    return Unit.INSTANCE;
  }

  private static final Unit onLandscapesLockingChanged(boolean disabled) {
    DebugOptions.INSTANCE.setLandscapesLockingDisabled(disabled);
    return Unit.INSTANCE;
  }

  @Override
  public String getTitle() {
    return this.title;
  }

  @Override
  public void buildSettings() {
    this.clear();
    ItemGroup itemGroup = new ItemGroup("main", (String)null);
    this.addItem(itemGroup);
    SwitchItem nanoMonitorItem = new SwitchItem("nano_monitor", LocalizedStrings.translate("Nano monitor"));
    // Every item follows the same order: load the stored value, subscribe the write-back handler,
    // then add the item to the group.
    nanoMonitorItem.getChecked().setValue(DebugOptions.INSTANCE.isNanoMonitorVisible());
    nanoMonitorItem.getChecked().subscribe(value -> onNanoMonitorChanged(value));
    itemGroup.addItem(nanoMonitorItem);
    SwitchItem debugPanelItem = new SwitchItem("debug_panel", LocalizedStrings.translate("Debug panel"));
    debugPanelItem.getChecked().setValue(DebugOptions.INSTANCE.isPanelVisible());
    debugPanelItem.getChecked().subscribe(value -> onDebugPanelChanged(value));
    itemGroup.addItem(debugPanelItem);
    SwitchItem parallaxPanelItem = new SwitchItem("parallax_panel", LocalizedStrings.translate("Parallax panel"));
    parallaxPanelItem.getChecked().setValue(DebugOptions.parallax.isPanelVisible());
    parallaxPanelItem.getChecked().subscribe(value -> onParallaxPanelChanged(value));
    itemGroup.addItem(parallaxPanelItem);
    SwitchItem visibilityItem = new SwitchItem("debug_visibility", LocalizedStrings.translate("Visibility"));
    visibilityItem.getChecked().setValue(DebugOptions.INSTANCE.isVisibilityVisible());
    visibilityItem.getChecked().subscribe(value -> onVisibilityChanged(value));
    itemGroup.addItem(visibilityItem);
    SwitchItem lockLandscapesItem = new SwitchItem("do_not_lock_landscapes", LocalizedStrings.translate("Do not lock landscapes"));
    lockLandscapesItem.getChecked().setValue(DebugOptions.INSTANCE.isLandscapesLockingDisabled());
    lockLandscapesItem.getChecked().subscribe(value -> onLandscapesLockingChanged(value));
    itemGroup.addItem(lockLandscapesItem);
    SwitchItem splashAdsItem = new SwitchItem("disable_splash_ads", LocalizedStrings.translate("No splash-ads"));
    splashAdsItem.getChecked().setValue(DebugOptions.INSTANCE.isSplashAdsDisabled());
    splashAdsItem.getChecked().subscribe(value -> onSplashAdsChanged(value));
    itemGroup.addItem(splashAdsItem);
    if (DeviceInfo.INSTANCE.isAvailable()) {
      ChoiceItem geoMonitorItem = new ChoiceItem("geo_location_monitor", LocalizedStrings.translate("GeoLocation monitor"));
      // Unless this is a debug build or the store type matches the one tested, the choice is
      // disabled and the method returns here. In that case neither this choice nor the
      // minimal-hours choice below is added.
      if (!CoreConfig.debugBuild && AppBuild.storeType != StoreType.HUAWEI) {
        geoMonitorItem.setEnabled(false);
        return;
      }

      String prefValue = DebugOptions2.INSTANCE.getLocationServiceId();
      if (prefValue == null) {
        // A missing stored service id falls back to the provider name reported by
        // GeoLocationMonitor.
        prefValue = GeoLocationMonitor.Companion.getProviderName();
      }

      geoMonitorItem.getOptions().put("pure_android", "Pure Android");
      // The choice offers the plain platform provider plus one fused provider, picked by the same
      // store-type test.
      if (AppBuild.storeType == StoreType.HUAWEI) {
        geoMonitorItem.getOptions().put("huawei_fused", "Huawei Fused");
      } else {
        geoMonitorItem.getOptions().put("google_fused", "Google Fused");
      }

      geoMonitorItem.getSelection().setValue(prefValue);
      geoMonitorItem.getSelection().subscribe(value -> onLocationServiceChanged(value));
      itemGroup.addItem(geoMonitorItem);
    }

    ChoiceItem minHoursItem = new ChoiceItem("minimal_hours_to_fill_screen", LocalizedStrings.translate("Minimal hours to fill screen"));
    // The stored count becomes a decimal string so it can match an option key; for example, 12
    // becomes "12".
    String prefDefaultDefaultValue = "" + DebugOptions.INSTANCE.getMinHoursToFillScreen();
    // choices from 6 to 24 hours
    for (int i = 0; i < 19; i++) {
      String hours = "" + (6 + i);
      minHoursItem.getOptions().put(hours, hours);
    }

    // The selection is set before the handler is subscribed, so this call runs with no handler
    // from this method attached.
    minHoursItem.getSelection().setValue(prefDefaultDefaultValue);
    minHoursItem.getSelection().subscribe(value -> onMinHoursChanged(value));
    // Outside debug builds the item is created and disabled but never added to the group, so it is
    // not shown.
    if (!CoreConfig.debugBuild) {
      minHoursItem.setEnabled(false);
    } else {
      itemGroup.addItem(minHoursItem);
    }

  }
}
