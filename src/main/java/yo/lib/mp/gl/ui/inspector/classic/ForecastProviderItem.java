package yo.lib.mp.gl.ui.inspector.classic;

import yo.core.weather.WeatherText;

/**
 * Inspector line naming the forecast's provider; hidden until the location's forecast has one.
 */
public final class ForecastProviderItem extends WeatherLineItem {
	@Override
	protected String describe() {
		// The GL thread's forecast of the location, as the copyright bar reads it (WeatherManager is main-thread only).
		String providerId = getInspector().getMomentModel().getLocation().weatherLocation.getForecast().getProvider();
		return providerId == null ? null : WeatherText.describeForecastSource(providerId);
	}
}
