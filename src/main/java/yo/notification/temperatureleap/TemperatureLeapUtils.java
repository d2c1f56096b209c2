/*
 * Reads the temperature of a weather period as a boxed Float, returning null when that temperature
 * entity is unset.
 */
package yo.notification.temperatureleap;

import obralio.FloatDataEntity;

import yo.core.weather.WeatherPeriod;

public abstract class TemperatureLeapUtils {
  public static final Float getLeapTemperature(WeatherPeriod period) {
    return readLeapTemperature(period);
  }

  private static final Float readLeapTemperature(WeatherPeriod period) {
    FloatDataEntity entity = period.getWeatherData().temperature;
    return entity.isUnset() ? null : entity.getValue();
  }
}
