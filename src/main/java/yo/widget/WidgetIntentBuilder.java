/*
 * Single-method callback that builds a PendingIntent when asked.
 */
package yo.widget;

import android.app.PendingIntent;

public interface WidgetIntentBuilder {
  PendingIntent build();
}
