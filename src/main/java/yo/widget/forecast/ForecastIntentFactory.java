/*
 * Callback that makes a PendingIntent from a widget id, a location choice and a day time in
 * milliseconds.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.core.location.LocationInfo;

public interface ForecastIntentFactory {
  PendingIntent createIntent(int widgetId, boolean useCurrentLocation, LocationInfo location, long dayMs);
}
