/*
 * Same signature as ForecastIntentFactory: it builds a PendingIntent from a widget id, a location
 * choice and a time in milliseconds.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.core.location.LocationInfo;

public interface ForecastPendingIntents {
  PendingIntent createIntent(int widgetId, boolean useCurrentLocation, LocationInfo location, long timeMs);
}
