/*
 * Builds the buttons cell of a forecast widget. It inflates a fixed layout, applies the
 * background, lets an optional RemoteViewsUpdater add its changes, and then sets the configuration
 * button's visibility. Because visibility is set after the listener runs, the listener cannot
 * override it.
 */
package yo.widget.forecast.view;

import android.os.Build;
import android.widget.RemoteViews;

import yo.app.R;
import yo.lib.widget.utils.RemoteViewHelper;
import yo.widget.forecast.RemoteViewsUpdater;

public class ForecastButtonsView extends BaseWidgetView {
  private RemoteViewsUpdater listener;

  public RemoteViews buildRemoteViews() {
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_buttons_cell_layout);
    applyBackground(remoteViews, false);

    if (listener != null) {
      listener.apply(remoteViews);
    }

    // The configuration button shows only below SDK 31 and is GONE from 31 on.
    boolean visible = Build.VERSION.SDK_INT < 31;
    RemoteViewHelper.setVisibleOrGone(remoteViews, R.id.configuration, visible);
    return remoteViews;
  }

  public void setListener(RemoteViewsUpdater listener) {
    this.listener = listener;
  }

  /**
   * Does nothing when hidden. Otherwise, with useBackgroundImage it tints an image in
   * cell_background; without it, it fills cell_container with backgroundColor.
   */
  protected void applyBackground(RemoteViews views, boolean selected) {
    if (hidden) {
      return;
    }

    if (useBackgroundImage) {
      int viewId = R.id.cell_background;
      float alpha = this.alpha;
      views.setInt(viewId, "setBackgroundColor", 0);
      RemoteViewHelper.setImageAlpha(views, viewId, (int) (255.0F * alpha));
      // OR with 0xFF000000 keeps the tint opaque; transparency comes from the image alpha set
      // above.
      RemoteViewHelper.setColorFilter(views, viewId, 0xFF000000 | backgroundColor);
      views.setImageViewResource(viewId, imageRes);
      return;
    }

    RemoteViewHelper.setBackgroundColor(views, R.id.cell_container, backgroundColor);
  }
}
