/*
 * Static integer identifiers for the day, night and snow icons.
 */
package yo.weather.ui.mp;

public abstract class WeatherDrawableIds {
    public static int dayIcon = 2131231194;
    public static int nightIcon = 2131231195;
    public static int snowIcon = 2131231196;
}
