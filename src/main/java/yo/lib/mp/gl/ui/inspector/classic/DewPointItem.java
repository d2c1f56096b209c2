/*
 * Gives the classic inspector its dew point line; describe() reads the moment model's current
 * weather and WeatherLineItem.refresh() shows the text.
 */
package yo.lib.mp.gl.ui.inspector.classic;

import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;

/**
 * Inspector line for the dew point.
 */
public final class DewPointItem extends WeatherLineItem {
	@Override
	protected String describe() {
		CurrentWeather weather = getInspector().getMomentModel().getWeather();
		return WeatherText.describeDewPoint(weather);
	}
}
