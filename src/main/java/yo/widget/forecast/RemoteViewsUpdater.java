/*
 * Hook that receives a RemoteViews so that callers can add their own changes.
 */
package yo.widget.forecast;

import android.widget.RemoteViews;

public interface RemoteViewsUpdater {
  void apply(RemoteViews views);
}
