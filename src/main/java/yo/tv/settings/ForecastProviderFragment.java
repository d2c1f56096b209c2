/*
 * Lets the user pick the forecast provider. createActions lists the providers for US or non-US
 * locations, based on the default location, as radio rows with the stored override checked. A
 * click only records the choice, and onStop writes a changed choice app-wide and refreshes the
 * location model when settings are enabled. Back is never held here.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.core.CoreConfig;
import rs.core.locale.LocalizedStrings;

import yo.app.R;
import yo.core.weather.WeatherManager;
import yo.weather.ui.mp.viewmodel.ForecastSettingsViewModel;
import yo.weather.ui.mp.viewmodel.ViewModelText;
import yo.weather.ui.mp.viewmodel.WeatherSettingsUtil;

public class ForecastProviderFragment extends SettingsGuidedStepFragment {
    private List forecastProviders;
    /**
     * After a click, null stands for the default provider; createActions stores the literal id,
     * "default" included.
     */
    private String selectedForecast;
    private WeatherSettingsUtil locationModel;
    /**
     * The id that was checked when the page opened; onStop compares the selection against it.
     */
    private String savedForecast;

    @Override
    public void createActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        WeatherSettingsUtil u = new WeatherSettingsUtil();

        this.locationModel = u;
        u.reloadCurrentLocation();
        List forecastProviders = ForecastSettingsViewModel.getProviders(this.locationModel.getDefaultLocation().isUs());
        // With no override, the "default" row is checked.
        String id = WeatherManager.getOverrideProviderId("forecast");
        if (id == null) {
            id = "default";
        }

        for(int i = 0; i < forecastProviders.size(); ++i) {
            ViewModelText k = (ViewModelText)forecastProviders.get(i);
            CharSequence text;
            String description = (text = k.text) == null ? "" : text.toString();
            GuidedAction action = (new GuidedAction.Builder(this.getActivity())).id((long)i).title(k.subtitle).checkSetId(1).description(description).build();
            if (k.title.equals(id)) {
                this.savedForecast = id;
                this.selectedForecast = id;
                action.setChecked(true);
            }

            actions.add(action);
        }

        this.forecastProviders = forecastProviders;
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {

        String title = LocalizedStrings.translate("Weather forecast");
        String description = this.getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, description, icon);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        CoreConfig config = CoreConfig.INSTANCE;
        int providerIndex = (int)action.getId();
        String id = ((ViewModelText)this.forecastProviders.get(providerIndex)).title;
        // "default" and "" are both stored as null.
        this.selectedForecast = "default".equals(id) || "".equals(id) ? null : id;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStop() {
        if (!this.isSettingsEnabled()) {
            super.onStop();
        }
        else {
            String oldForecast;
            // Example: saved "default" with a null selection gives newForecast "default", which
            // equals the saved id, so nothing is written. Selecting "foreca" instead writes
            // "foreca" and refreshes. The reference check skips the string compare when both
            // fields are the same object or both are null.
            String newForecast = this.selectedForecast == null ? "default" : this.selectedForecast;
            if ((oldForecast = this.savedForecast) != this.selectedForecast && !newForecast.equals(oldForecast)) {
                oldForecast = this.selectedForecast;
                WeatherManager.setProviderId("forecast", oldForecast == null ? "default" : oldForecast);
                this.locationModel.applyAndRefresh();
            }
            super.onStop();
        }
    }

    @Override
    public boolean usesDefaultBackground() {
        return false;
    }

}
