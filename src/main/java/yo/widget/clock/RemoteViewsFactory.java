/*
 * Static helper that builds a RemoteViews through the map-taking RemoteViews constructor.
 */
package yo.widget.clock;

import android.widget.RemoteViews;

import java.util.Map;

public abstract class RemoteViewsFactory {
  public static RemoteViews createRemoteViews(Map widgetMetrics) {
    return new RemoteViews(widgetMetrics);
  }
}
