package yo.lib.mp.gl.ui.inspector.classic;

import yo.core.weather.WeatherManager;
import yo.core.weather.WeatherText;

/**
 * Inspector line naming the forecast's provider; hidden while the location has none.
 */
public final class ForecastProviderItem extends WeatherLineItem {
	@Override
	protected String describe() {
		String locationId = getInspector().getMomentModel().getLocation().getCurrentLocationId();
		String providerId = WeatherManager.INSTANCE.findLocationProviderId(locationId, "forecast");
		return providerId == null ? null : WeatherText.describeForecastSource(providerId);
	}
}
