/*
 * Provides a fixed map from weather condition keys such as "snowAndRain" to English display titles
 * such as "Sleet".
 */
package yo.core.weather;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class WeatherTitles {
    /**
     * Kotlin's mapOf builds a read-only map that keeps the insertion order of these seven pairs.
     */
    private static final Map TITLES = MapsKt.mapOf(
            TuplesKt.to("rain", "Rain"),
            TuplesKt.to("snow", "Snow"),
            TuplesKt.to("snowAndRain", "Sleet"),
            TuplesKt.to("overcast", "Overcast"),
            TuplesKt.to("partlyCloudy", "Partly Cloudy"),
            TuplesKt.to("clear", "Clear"),
            TuplesKt.to("thunderstorm", "Thunderstorm")
    );

    /**
     * Returns the same shared map instance on every call.
     */
    public static final Map getTitles() {
        return TITLES;
    }
}
