/*
 * Builds one day cell of a forecast widget from its day name, temperature, weather icon, colors
 * and click intent. buildRemoteViews inflates layoutId, binds text and icon, applies the
 * background, attaches the click intent and fills the day view with dayColor when the cell is
 * selected. Last, it adds a selector overlay when WidgetController.updatesEnabled is set. The
 * hidden flag suppresses the color and background calls, but it makes the selector section
 * visible.
 */
package yo.widget.forecast.view;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.RsSystemContext;
import rs.lib.android.util.DimenUtil;
import yo.app.R;
import yo.lib.widget.WidgetIcons;
import yo.lib.widget.utils.RemoteViewHelper;
import yo.widget.WidgetController;

public class ForecastDayView extends BaseWidgetView {

  protected boolean selected = false;
  protected int dayColor;
  protected PendingIntent clickIntent;
  protected CharSequence temperatureText;
  protected CharSequence dayName;
  /**
   * Controls only the weather icon; false makes it INVISIBLE, so its space stays in the layout.
   */
  public boolean visible = true;
  private boolean useSelectedColor;
  private int selectedColor;
  protected int temperatureTextSize = 12;
  protected int dayNameTextSize = 10;
  protected int dayIndex = 0;
  /**
   * Stays -1 until setSizeRes is called; bindDay passes it to DimenUtil.dpToPxRounded.
   */
  protected int sizeRes = -1;
  /**
   * Added to the default icon id before the icon is applied.
   */
  public int iconOffset;
  private boolean dimmed;
  public String weatherIcon;
  private boolean highlighted;

  public ForecastDayView() {
  }

  @Override
  public RemoteViews buildRemoteViews() {
    // layoutId must be set through setLayoutId before building, because it is the layout inflated
    // here.
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
    bindDay(remoteViews);
    applyDayBackground(remoteViews, selected);
    if (clickIntent != null) {
      remoteViews.setOnClickPendingIntent(R.id.day_container, clickIntent);
    }
    if (selected) {
      // Runs after applyDayBackground, so in image mode dayColor replaces the transparent
      // background color set on R.id.day.
      if (!hidden) RemoteViewHelper.setBackgroundColor(remoteViews, R.id.day, dayColor);
    }
    addSelector(remoteViews);
    return remoteViews;
  }

  public void setDayName(CharSequence dayName) {
    this.dayName = dayName;
  }

  /**
   * Uses selectedColor instead of textColor when useSelectedColor is set; when hidden, the
   * layout's own color stays.
   */
  protected void applyTextColor(RemoteViews views, int viewId) {
    int color = textColor;
    if (useSelectedColor) color = selectedColor;
    if (!hidden) views.setTextColor(viewId, color);
  }

  public void setSelectedColor(int color) {
    this.selectedColor = color;
  }

  public void setHighlighted(boolean value) {
    highlighted = value;
  }

  public void setDayIndex(int value) {
    dayIndex = value;
  }

  public void setIconVisible(boolean value) {
    visible = value;
  }

  public void setSizeRes(int value) {
    sizeRes = value;
  }

  public void setClickIntent(PendingIntent intent) {
    this.clickIntent = intent;
  }

  public void setDimmed(boolean value) {
    dimmed = value;
  }

  public void setSelected(boolean value) {
    selected = value;
  }

  public void setDayColor(int color) {
    dayColor = color;
  }

  public void setTemperatureText(CharSequence text) {
    temperatureText = text;
  }

  /**
   * Fills the name, temperature and icon views; the small flag compares dayIndex directly with the
   * pixel value derived from sizeRes.
   */
  private void bindDay(RemoteViews views) {
    int iconVisibility;
    int iconSize;
    boolean small;
    String icon;

    // Smaller text sizes are used when the day index is below the size threshold
    int dayIndex = this.dayIndex;
    int threshold = DimenUtil.dpToPxRounded(this.context, this.sizeRes);
    if (dayIndex < threshold) {
      small = true;
    } else {
      small = false;
    }

    applyTextColor(views, R.id.day_name);
    views.setTextViewText(R.id.day_name, this.dayName);
    if (small) {
      // When small, dayNameTextSize, 10 by default, is applied in dip.
      RemoteViewHelper.setTextSizeDip(views, R.id.day_name, this.dayNameTextSize);
    }

    views.setTextViewText(R.id.day_temperature, this.temperatureText);
    if (!hidden) {
      // The temperature always uses textColor and never selectedColor, unlike day_name.
      views.setTextColor(R.id.day_temperature, textColor);
    }
    // Forced visible on every build, whatever the layout declares.
    views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
    if (small) {
      RemoteViewHelper.setTextSizeDip(views, R.id.day_temperature, this.temperatureTextSize);
    }

    if (this.visible) {
      iconVisibility = 0;
    } else {
      // 4 is View.INVISIBLE, which keeps the icon's space in the layout.
      iconVisibility = 4;
    }

    views.setViewVisibility(R.id.day_weather_icon, iconVisibility);
    if (iconVisibility == 0) {
      icon = this.weatherIcon;
      WidgetIcons instance = WidgetIcons.INSTANCE;
      // Passes the default icon id plus iconOffset as the size argument; an offset of 0 keeps the
      // default.
      iconSize = instance.getDefaultIconId() + this.iconOffset;
      instance.applyIcon(views, R.id.day_weather_icon, icon, iconSize);
    }
  }

  public void setUseSelectedColor(boolean value) {
    useSelectedColor = value;
  }

  protected final void addSelector(RemoteViews remoteViews) {

    // The section shows when hidden or when updates are enabled, but it is only filled below when
    // updates are enabled.
    RemoteViewHelper.setVisibleOrGone(remoteViews, R.id.selector_section, hidden || WidgetController.updatesEnabled);
    // Below SDK 31, explicit colors are always used; from 31, a hidden cell takes theme attributes
    // instead.
    boolean isColorChangeAllowed = Build.VERSION.SDK_INT < 31;
    if (WidgetController.updatesEnabled) {
      Context context = RsSystemContext.requireInstance().getAppContext();
      RemoteViews selectorView = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_day_cell_selector);
      // The selector mark shows only on the selected day and keeps its space otherwise.
      RemoteViewHelper.setVisibleOrInvisible(selectorView, R.id.selector, selected);

      if (hidden && !isColorChangeAllowed) {
        int attr = android.R.attr.colorAccent;
        // setColorAttr resolves colorAccent and textColorPrimary from the theme at draw time.
        selectorView.setColorAttr(R.id.selector, "setColorFilter", attr);
        selectorView.setColorAttr(R.id.divider, "setBackgroundColor", android.R.attr.textColorPrimary);
      } else {
        RemoteViewHelper.setColorFilter(selectorView, R.id.selector, textColor);
        RemoteViewHelper.setBackgroundColor(selectorView, R.id.divider, textColor);
      }
      remoteViews.addView(R.id.selector_section, selectorView);
    }
  }

  /**
   * Does nothing when hidden. With useBackgroundImage it tints an image on R.id.day; otherwise it
   * fills day_container with backgroundColor.
   */
  protected void applyDayBackground(RemoteViews views, boolean selected) {
    if (hidden) {
      return;
    }

    if (useBackgroundImage) {
      int viewId = R.id.day;
      float alpha = this.alpha;
      views.setInt(viewId, "setBackgroundColor", 0);
      // Scales alpha to 0..255; for example 0.8 gives 204.
      RemoteViewHelper.setImageAlpha(views, viewId, (int) (255.0F * alpha));
      // OR with 0xFF000000 forces an opaque tint; transparency comes from the image alpha.
      RemoteViewHelper.setColorFilter(views, viewId, 0xFF000000 | backgroundColor);
      views.setImageViewResource(viewId, imageRes);
      return;
    }

    RemoteViewHelper.setBackgroundColor(views, R.id.day_container, backgroundColor);
  }
}
