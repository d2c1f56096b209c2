/*
 * Builds intents for the current weather settings screen and the forecast weather settings screen,
 * identifying each by an action string. Any given parameters are converted to an Android Bundle
 * and copied into the intent's extras.
 */
package yo.ui.weather;

import android.content.Intent;

import rs.core.util.ParamsBundle;
import rs.lib.android.util.BundleUtils2;

public final class WeatherSettingsIntents {
    /**
     * Both factory methods are static, so callers can use them without going through this
     * instance.
     */
    public static final WeatherSettingsIntents INSTANCE = new WeatherSettingsIntents();

    private WeatherSettingsIntents() {
    }

    public static final Intent createCurrentWeatherSettingsIntent(ParamsBundle params) {
        Intent intent = new Intent("yo.lib.mp.ui.ACTION_CURRENT_WEATHER_SETTINGS");
        // A null params value gives an intent with only the action and no extras; otherwise every
        // entry of the params bundle is added as an extra.
        if (params != null) {
            intent.putExtras(BundleUtils2.toBundle(params.getBundle()));
        }
        return intent;
    }

    public static final Intent createForecastWeatherSettingsIntent(ParamsBundle params) {
        Intent intent = new Intent("yo.lib.mp.ui.ACTION_FORECAST_WEATHER_SETTINGS");
        if (params != null) {
            intent.putExtras(BundleUtils2.toBundle(params.getBundle()));
        }
        return intent;
    }
}
