/*
 * Renders one forecast cell into a RemoteViews built from the inherited context and layoutId.
 * Callers set the public fields first. buildRemoteViews then binds time, temperature, icon and
 * background in that order and attaches clickIntent to the cell view. For cells that are not
 * plain, the cell background color is then set to 0, after bindBackground has applied alpha, color
 * filter and image.
 */
package yo.widget.forecast.view;

import android.app.PendingIntent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.lib.widget.WidgetIcons;
import yo.lib.widget.utils.RemoteViewHelper;

public class ForecastCell extends BaseWidgetView {
	public CharSequence timeText;
	public CharSequence temperatureText;
	public String iconName;
	public int windSpeed;
	/**
	 * Width in px that the time row measured the cell with; the layout sizes the cell itself.
	 */
	public int width;
	public int iconResId;
	public Integer timeColor;
	public Integer temperatureColor;
	public PendingIntent clickIntent;
	public boolean plainCell = false;
	public boolean timeAccent = false;
	public boolean temperatureAccent = false;
	public boolean backgroundAccent = false;

	private void bindTemperature(RemoteViews view) {
		if (this.temperatureText != null) {
			view.setTextViewText(R.id.t, this.temperatureText);
			if (this.temperatureColor != null) {
				view.setTextColor(R.id.t, (int) this.temperatureColor);
			}

			// setColorAttr exists only from API 31. Because it runs after setTextColor, the accent
			// overrides any temperatureColor.
			if (this.temperatureAccent && Build.VERSION.SDK_INT >= 31) {
				view.setColorAttr(R.id.t, "setTextColor", android.R.attr.colorAccent);
			}

			view.setViewVisibility(R.id.t, View.VISIBLE);
		} else {
			view.setViewVisibility(R.id.t, View.INVISIBLE);
		}

	}

	private void bindTime(RemoteViews view) {
		// An empty timeText collapses the row (8, GONE). A null timeText is not equal to "", so
		// the row stays visible (0).
		view.setViewVisibility(R.id.time, !"".equals(this.timeText) ? 0 : 8);
		view.setTextViewText(R.id.time, this.timeText);
		if (this.timeColor != null) {
			view.setTextColor(R.id.time, (int) this.timeColor);
		}

		if (this.timeAccent && Build.VERSION.SDK_INT >= 31) {
			view.setColorAttr(R.id.time, "setTextColor", android.R.attr.colorAccent);
		}

	}

	private void bindIcon(RemoteViews view) {
		// The icon is shown only when windSpeed is above 0; otherwise it is INVISIBLE (4), so it
		// keeps its space. windSpeed is also the value handed to applyIcon.
		int windSpeedFlag = this.windSpeed > 0 ? 1 : 0;
		view.setViewVisibility(R.id.i, windSpeedFlag != 0 ? 0 : 4);
		if (windSpeedFlag != 0) {
			WidgetIcons icons = WidgetIcons.INSTANCE;
			icons.applyIcon(view, R.id.i, iconName, this.windSpeed);
		}
	}

	@Override
	public RemoteViews buildRemoteViews() {
		RemoteViews view = new RemoteViews(this.context.getPackageName(), this.layoutId);
		this.bindTime(view);
		this.bindTemperature(view);
		this.bindIcon(view);
		this.bindBackground(view);
		view.setOnClickPendingIntent(R.id.cell, this.clickIntent);
		if (!this.plainCell) {
			RemoteViewHelper.setBackgroundColor(view, R.id.cell, 0);
		}
		return view;
	}

	protected void bindBackground(RemoteViews view) {
		if (this.plainCell) {
			if (this.backgroundAccent && Build.VERSION.SDK_INT >= 31) {
				view.setColor(R.id.cell, "setBackgroundColor", R.color.dynamic_selector_color);
			}
		} else {
			// alpha is scaled by 255 and truncated, so 0.5 becomes 127.
			view.setInt(R.id.cell, "setAlpha", (int) (this.alpha * 255.0F));
			// ORing with 0xff000000 forces the filter color opaque, so transparency comes only
			// from setAlpha above.
			view.setInt(R.id.cell, "setColorFilter", 0xff000000 | this.backgroundColor);
			view.setImageViewResource(R.id.cell, this.iconResId);
		}
	}
}
