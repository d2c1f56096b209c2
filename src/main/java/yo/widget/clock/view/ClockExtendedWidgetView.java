/*
 * Builds the RemoteViews for a layout with a clock area and a forecast area, each filled from an
 * optional child BaseWidgetView. Callers set the two children and the background flag, then call
 * buildRemoteViews, which inflates a new RemoteViews and builds each child's views inside it. The
 * background image, tint and alpha come from the inherited BaseWidgetView fields. When
 * hideBackground is set, the layout's own background is left untouched.
 */
package yo.widget.clock.view;

import android.widget.RemoteViews;

import yo.app.R;
import yo.lib.widget.utils.RemoteViewHelper;
import yo.widget.forecast.view.BaseWidgetView;

public final class ClockExtendedWidgetView extends BaseWidgetView {
  private BaseWidgetView clockContent;
  private BaseWidgetView forecastContent;
  private boolean hideBackground;

  public ClockExtendedWidgetView() {
    this.layoutId = R.layout.clock_small_extended_widget_layout;
  }

  public RemoteViews buildRemoteViews() {
    String packageName = this.context.getPackageName();
    int layout = this.layoutId;
    RemoteViews views = new RemoteViews(packageName, layout);
    // Empties both containers so that only the children added below appear.
    views.removeAllViews(R.id.clock_container);
    views.removeAllViews(R.id.forecast_container);
    if (!this.hideBackground) {
      views.setInt(R.id.widget_background, "setBackgroundColor", 0);
      views.setImageViewResource(R.id.widget_background, this.imageRes);
      // Scales alpha from 0..1 to 0..255; for example 0.5 gives (int)127.5 = 127.
      RemoteViewHelper.setImageAlpha(views, R.id.widget_background, (int)(255.0F * this.alpha));
      // -16777216 is 0xFF000000, so OR-ing forces the tint fully opaque, and transparency comes
      // only from the image alpha set above.
      RemoteViewHelper.setColorFilter(views, R.id.widget_background, -16777216 | this.backgroundColor);
    }

    BaseWidgetView content = this.clockContent;
    if (content != null) {
      views.addView(R.id.clock_container, content.buildRemoteViews());
    }

    content = this.forecastContent;
    if (content != null) {
      views.addView(R.id.forecast_container, content.buildRemoteViews());
    }

    return views;
  }

  public final void setClockContent(BaseWidgetView clockContent) {
    this.clockContent = clockContent;
  }

  public final void setForecastContent(BaseWidgetView forecastContent) {
    this.forecastContent = forecastContent;
  }

  public final void setHideBackground(boolean hideBackground) {
    this.hideBackground = hideBackground;
  }
}
