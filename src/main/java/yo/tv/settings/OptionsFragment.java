/*
 * Root settings menu. createActions builds one row per option, each with a fixed id, and
 * onGuidedActionClicked dispatches on that id, mostly by pushing a sub-page onto the parent
 * fragment manager. Sub-pages change the options shown in row descriptions, so onStart rewrites
 * those descriptions whenever the menu starts again. The report row finishes the activity with a
 * result code instead of opening a page.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.core.CoreConfig;
import rs.core.MpLoggerKt;
import rs.core.android.AndroidAssertKt;
import rs.core.locale.LocalizedStrings;
import rs.core.unit.UnitSystems;
import rs.lib.AppLog;

import yo.app.R;
import yo.core.AppBuild;
import yo.core.location.LocationManager2;
import yo.core.options.GeneralOptions;
import yo.core.weather.WeatherManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.options.SoundOptions;

@SuppressLint("NewApi")
public class OptionsFragment extends SettingsGuidedStepFragment {
    /**
     * Row references kept so onStart can refresh their descriptions. daydreamItem and waterItem
     * are set only when their conditions held in createActions.
     */
    private GuidedAction aboutItem;
    private GuidedAction daydreamItem;
    private GuidedAction soundItem;
    private GuidedAction unitsItem;
    private GuidedAction screensaverItem;
    private GuidedAction reportItem;
    private GuidedAction weatherItem;
    private GuidedAction waterItem;

    /**
     * Action ids that onGuidedActionClicked switches on, so each must stay distinct.
     */
    private static final int DAYDREAM_ACTION = 1;
    private static final int UNITS_ACTION = 2;
    private static final int SOUND_ACTION = 3;
    private static final int LOCATIONS_ACTION = 4;
    private static final int WEATHER_ACTION = 5;
    private static final int LANDSCAPE_ACTION = 6;
    private static final int ABOUT_ACTION = 7;
    private static final int REPORT_ACTION = 8;
    private static final int WATER_ACTION = 9;
    private static final int SCREENSAVER_ACTION = 10;
    private static final int OK_ACTION = 11;


    @Override
    public void createActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The daydream row is added only when the build reports daydream support.
        if (AppBuild.isDaydreamAvailable()) {
            this.daydreamItem = new GuidedAction.Builder(this.getActivity())
                    .id((long)DAYDREAM_ACTION)
                    .title(LocalizedStrings.translate("Daydream"))
                    .description(LocalizedStrings.translate("Set As Daydream"))
                    .build();

            actions.add(this.daydreamItem);
        }

        YoModel model = YoModel.INSTANCE;
        LocationManager2 locationManager = model.getLocationManager();
        // The water row appears only when the landscape resolved for the selected location has a
        // manifest whose default view declares water. Its description shows the current on/off
        // option.
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(model.getLandscapeManager().resolveLandscapeIdForLocationId(locationManager.getSelectedId()));
        if (landscapeInfo != null && landscapeInfo.getHasManifest()) {
            if (landscapeInfo.getManifest().getDefaultView().getManifest().getWater() != null) {

                String summary = GeneralOptions.INSTANCE.isShowWaterInPhotoLandscapes() ? LocalizedStrings.translate("On") : LocalizedStrings.translate("Off");
                waterItem = new GuidedAction.Builder(this.getActivity())
                        .id((long)WATER_ACTION)
                        .title(LocalizedStrings.translate("Water"))
                        .description(summary)
                        .build();

                actions.add(waterItem);
            }
        }

        String description = this.getUnitsText();
        GuidedAction action = new GuidedAction.Builder(this.getActivity())
                .id((long)UNITS_ACTION)
                .title(LocalizedStrings.translate("Units"))
                .description(description)
                .build();
        actions.add(action);
        this.unitsItem = action;

        // The description reads "current / forecast", built from the display names of both
        // resolved providers.
        String summary = this.getProviderSummary();
        GuidedAction action2 = new GuidedAction.Builder(this.getActivity())
                .id((long)WEATHER_ACTION)
                .title(LocalizedStrings.translate("Weather"))
                .description(summary)
                .build();

        actions.add(action2);
        this.weatherItem = action2;

        description = this.getVolumeText();
        GuidedAction action3 = new GuidedAction.Builder(this.getActivity())
                .id((long)SOUND_ACTION)
                .title(LocalizedStrings.translate("Sound"))
                .description(description)
                .build();
        actions.add(action3);
        this.soundItem = action3;

        // Shows On when the keep-screen-on option is set.
        summary = GeneralOptions.INSTANCE.getKeepScreenOn() ? LocalizedStrings.translate("On") : LocalizedStrings.translate("Off");

        GuidedAction action4 = new GuidedAction.Builder(this.getActivity())
                .id((long)SCREENSAVER_ACTION)
                .title(LocalizedStrings.translate("Disable screensaver"))
                .description(summary)
                .build();
        actions.add(action4);
        this.screensaverItem = action4;

        GuidedAction action5 = new GuidedAction.Builder(this.getActivity())
                .id((long)ABOUT_ACTION)
                .title(LocalizedStrings.translate("About"))
                .build();

        actions.add(action5);
        this.aboutItem = action5;

        GuidedAction action6 = new GuidedAction.Builder(this.getActivity())
                .id((long) REPORT_ACTION)
                .title(LocalizedStrings.translate("Send report"))
                .build();
        actions.add(action6);
        reportItem = action6;
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = LocalizedStrings.translate("Options");
        // When translate returns "Options" unchanged, the title reads "Settings" instead.
        if (title.equals("Options")) title = "Settings";

        String description = this.getString(R.string.app_name);
        // The arguments are title, no description, the app name as breadcrumb, and the settings
        // icon.
        return new GuidanceStylist.Guidance(title, null, description, ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp));
    }

    private void finishWithOk() {
        // The result code is set before finish so the caller receives it.
        this.getActivity().setResult(12);
        this.getActivity().finish();
        Toast.makeText(this.getActivity(), LocalizedStrings.translate("OK"), Toast.LENGTH_SHORT).show();
    }

    private void finishWithThanks() {
        // The caller receives result code 5, and the user gets a thank-you toast.
        this.getActivity().setResult(5);
        this.getActivity().finish();
        Toast.makeText(this.getActivity(), LocalizedStrings.translate("Thank you!"), Toast.LENGTH_SHORT).show();
    }

    private void showAbout() {
        // add pushes the page onto the parent fragment manager's stack, so back returns to this
        // menu.
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), new AboutFragment());
    }

    private void launchDaydreamSettings() {
        // Opens the system TV daydream settings by explicit component name. If that activity is
        // missing, it logs a warning and shows an Error toast. Any other exception is reported
        // with its stack trace and replaced by the in-app DaydreamFragment help page.
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            this.getActivity().startActivity(intent);
            AndroidAssertKt.verifyIntent(this.getActivity(), intent);
        }
        catch (ActivityNotFoundException ae) {
            CoreConfig.reportWarning("TV Daydream activity not found");
            Toast.makeText(this.getActivity(), LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            CoreConfig.reportError("TV Daydream activity crashed", e + ", trace...\n" + MpLoggerKt.formatStackTrace(e));
            GuidedStepSupportFragment.add(this.getParentFragmentManager(), new DaydreamFragment());
        }
    }

    private void showUnitsSettings() {
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), new UnitsFragment());
    }

    private void showSoundSettings() {
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), new SoundSettingsFragment());
    }

    private void showWeatherSettings() {
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), new WeatherSettingsFragment());
    }

    private void showWaterSettings() {
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), new WaterSettingsFragment());
    }

    private void logLocationsEvent() {
        AppLog.logDebugMessage("onLocations()");
    }

    private void handleNoop() {
    }

    private void showScreensaverSettings() {
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), new ScreensaverSettingsFragment());
    }

    private String getUnitsText() {
        return UnitSystems.getUnitsDescription();
    }

    private String getProviderSummary() {
        // Example: resolved ids for current and forecast give "NameA / NameB", each side looked up
        // by WeatherSettingsFragment.getSourceName.
        String defaultId = WeatherManager.getResolvedProviderId("current");
        String forecastId = WeatherManager.getResolvedProviderId("forecast");
        return WeatherSettingsFragment.getSourceName(defaultId) + " / " + WeatherSettingsFragment.getSourceName(forecastId);
    }

    private String getVolumeText() {
        // Volume as a whole percent, truncated toward zero: 0.755 becomes "75%".
        return (int)(SoundOptions.INSTANCE.getVolume() * 100.0F) + "%";
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids with no case fall to default and only reach super, which every path calls after the
        // switch.
        switch((int)action.getId()) {
            default: {
                break;
            }
            case DAYDREAM_ACTION: {
                launchDaydreamSettings();
                break;
            }
            case UNITS_ACTION: {
                showUnitsSettings();
                break;
            }
            case SOUND_ACTION: {
                showSoundSettings();
                break;
            }
            case LOCATIONS_ACTION: {
                logLocationsEvent();
                break;
            }
            case WEATHER_ACTION: {
                showWeatherSettings();
                break;
            }
            case LANDSCAPE_ACTION: {
                handleNoop();
                break;
            }
            case ABOUT_ACTION: {
                showAbout();
                break;
            }
            case REPORT_ACTION: {
                finishWithThanks();
                break;
            }
            case WATER_ACTION: {
                showWaterSettings();
                break;
            }
            case SCREENSAVER_ACTION: {
                showScreensaverSettings();
                break;
            }
            case OK_ACTION: {
                finishWithOk();
                break;
            }
        }
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        // Does nothing more while settings are disabled. Otherwise it rewrites the row
        // descriptions from the current options, since sub-pages may have changed units,
        // providers, volume or the on/off switches.
        super.onStart();

        if (!this.isSettingsEnabled()) {
            return;
        }

        this.unitsItem.setDescription(this.getUnitsText());

        if (this.weatherItem != null) {
            this.weatherItem.setDescription(this.getProviderSummary());
        }

        if (this.soundItem != null) {
            this.soundItem.setDescription(this.getVolumeText());
        }

        if (this.screensaverItem != null) {
            this.screensaverItem.setDescription(GeneralOptions.INSTANCE.getKeepScreenOn() ? LocalizedStrings.translate("On") : LocalizedStrings.translate("Off"));
        }

        if (this.waterItem != null) {
            this.waterItem.setDescription(GeneralOptions.INSTANCE.isShowWaterInPhotoLandscapes() ? LocalizedStrings.translate("On") : LocalizedStrings.translate("Off"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean usesDefaultBackground() {
        return false;
    }

}
