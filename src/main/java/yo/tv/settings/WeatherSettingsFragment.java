/*
 * A weather settings step with two rows: id 1 opens CurrentWeatherFragment and id 2 opens
 * ForecastProviderFragment. Each row's description is the name of the resolved provider for
 * "current" or "forecast", produced by getSourceName. The descriptions start empty and are filled
 * in onStart. After that, a listener on WeatherManager.weatherUpdated keeps them current; it is
 * added in onStart and removed in onStop, and both happen only while isSettingsEnabled is true.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.core.CoreConfig;
import rs.core.android.AndroidAssertKt;
import rs.core.event.ObjectEventListener;
import rs.core.locale.LocalizedStrings;

import yo.app.R;
import yo.core.weather.WeatherManager;

public class WeatherSettingsFragment extends SettingsGuidedStepFragment {
    /**
     * Held in a field so that the same object is passed to addListener in onStart and to
     * removeListener in onStop.
     */
    private final ObjectEventListener weatherListener = value -> WeatherSettingsFragment.this.onWeatherChanged(value);

    private void openCurrentWeatherSettings() {
        CoreConfig config = CoreConfig.INSTANCE;
        GuidedStepSupportFragment fragment = new CurrentWeatherFragment();
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), fragment);
    }

    private void openForecastSettings() {
        GuidedStepSupportFragment fragment = new ForecastProviderFragment();
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), fragment);
    }

    private void refreshWeatherLabels() {
        String resolvedId;
        List actions = this.getActions();

        // Rows are matched by id, not by position, so the update does not depend on row order.
        for (int i = 0, n = actions.size(); i < n; i++) {
            GuidedAction action = (GuidedAction)actions.get(i);
            if (action.getId() == 1) {
                resolvedId = WeatherManager.getResolvedProviderId("current");
                String currentName = WeatherSettingsFragment.getSourceName(resolvedId);
                action.setDescription(currentName);
            } else if (action.getId() == 2) {
                resolvedId = WeatherManager.getResolvedProviderId("forecast");
                String forecastName = WeatherSettingsFragment.getSourceName(resolvedId);
                action.setDescription(forecastName);
            }
        }
    }

    public static String getSourceName(String providerId) {
        // A null provider id shows the translated "Default"; any other id is named by
        // WeatherManager.
        if (AndroidAssertKt.areEqual(providerId, null)) {
            return LocalizedStrings.translate("Default");
        }
        return WeatherManager.getProviderName(providerId);
    }

    private void onWeatherChanged(Object e) {
        this.refreshWeatherLabels();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int)action.getId();
        // Only ids other than 1 and 2 reach the base handling. Id 1 breaks out of the switch and
        // id 2 returns, so neither calls super.
        switch (id) {
            case 1:
                this.openCurrentWeatherSettings();
                break;
            case 2:
                this.openForecastSettings();
                return;
            default:
                super.onGuidedActionClicked(action);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!this.isSettingsEnabled()) {
            return;
        }
        this.refreshWeatherLabels();
        // Registered only after the labels are filled, so later weather updates refresh rows that
        // already hold values.
        WeatherManager.weatherUpdated.addListener(this.weatherListener);
    }

    @Override
    public void onStop() {
        // Mirrors onStart: the listener was only added while settings were enabled, so it is only
        // removed in that case.
        if (!this.isSettingsEnabled()) {
            super.onStop();
            return;
        }
        WeatherManager.weatherUpdated.removeListener(this.weatherListener);
        super.onStop();
    }

    @Override
    public void createActions(List actions, Bundle bundle) {
        String title = LocalizedStrings.translate("Current weather");
        // Left empty here; refreshWeatherLabels fills both descriptions in onStart.
        String description = "";
        GuidedAction action = new GuidedAction.Builder(this.getActivity())
                .id(1)
                .title(title)
                .description(description)
                .build();
        actions.add(action);
        title = LocalizedStrings.translate("Weather forecast");
        description = "";
        action = new GuidedAction.Builder(this.getActivity())
                .id(2)
                .title(title)
                .description(description)
                .build();
        actions.add(action);
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = LocalizedStrings.translate("Weather");
        String description = null;
        String breadcrumb = this.getString(R.string.app_name);
        return new GuidanceStylist.Guidance(title, description, breadcrumb,
                ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean usesDefaultBackground() {
        return false;
    }
}
