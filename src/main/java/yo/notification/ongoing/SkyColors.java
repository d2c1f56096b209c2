/*
 * Maps a cloud kind and a night flag to a fixed ARGB sky color. weatherKind returns 2 for
 * "mostlyCloudy", 3 for overcast and 1 otherwise, and skyColor gives each kind a day and a night
 * color, treating any kind other than 2 or 3 like 1.
 */
package yo.notification.ongoing;

import rs.core.android.AndroidAssertKt;
import yo.core.weather.CurrentWeather;

public abstract class SkyColors {
    public static int skyColor(int kind, boolean night) {
        if (kind != 2 && kind != 3) {
            return night ? -14536875 : -12815446;
        }
        if (kind == 2) {
            return night ? -13548470 : -11829868;
        }
        return night ? -12893885 : -8156009;
    }

    public static int weatherKind(CurrentWeather weather) {
        String name = weather.sky.getClouds().getValue();
        if (AndroidAssertKt.isEqual(name, "mostlyCloudy")) {
            return 2;
        } else {
            return weather.sky.getClouds().isOvercast() ? 3 : 1;
        }
    }
}
