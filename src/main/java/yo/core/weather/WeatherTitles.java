package yo.core.weather;

import java.util.Map;

import kotlin.collections.P;

public abstract class WeatherTitles {
    /**
     * Maps condition keys to display titles; snowAndRain shows as Sleet. Keys not listed have no
     * title.
     */
    private static final Map TITLES = P.l(
            kotlin.u.a("rain", "Rain"),
            kotlin.u.a("snow", "Snow"),
            kotlin.u.a("snowAndRain", "Sleet"),
            kotlin.u.a("overcast", "Overcast"),
            kotlin.u.a("partlyCloudy", "Partly Cloudy"),
            kotlin.u.a("clear", "Clear"),
            kotlin.u.a("thunderstorm", "Thunderstorm")
    );

    /**
     * Returns the shared map itself, not a copy.
     */
    public static final Map getTitles() {
        return TITLES;
    }
}
