package yo.lib.mp.gl.ui.inspector.classic;

import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;

/**
 * Inspector line for where the current weather comes from and how old it is.
 */
public final class ProviderItem extends WeatherLineItem {
	@Override
	protected String describe() {
		CurrentWeather weather = getInspector().getMomentModel().getWeather();
		return weather.getHasWeather() ? WeatherText.describeObservationTime(weather, false) : null;
	}
}
