/*
 * Renders the first day cell into RemoteViews. With locationVisible it shows the translated
 * "Today" label, the location name and, when enabled, the date. Otherwise bindDay puts "Today",
 * the temperature and the weather icon in the day slot and hides day_name. buildRemoteViews then
 * applies the background, click intent, selected day color and selector, and caps the location
 * name width when maxWidth is positive.
 */
package yo.widget.forecast.view;

import android.view.View;
import android.widget.RemoteViews;

import rs.core.locale.LocaleManager;
import rs.lib.android.util.DimenUtil;

import yo.app.R;
import yo.lib.widget.WidgetIcons;
import yo.lib.widget.utils.RemoteViewHelper;

public class TodayCell extends ForecastDayView {
	private String locationName;
	private boolean todayDateVisible;
	private boolean locationVisible;
	private int maxWidth;

	private void bindTodayHeader(RemoteViews view) {
		view.setTextViewText(R.id.today_name, LocaleManager.translate("Today"));
		view.setViewVisibility(R.id.today_name, View.VISIBLE);
		view.setTextViewText(R.id.location_name, this.locationName);
		view.setViewVisibility(R.id.location_name, this.locationVisible ? 0 : 8);
		view.setViewVisibility(R.id.today_date, this.todayDateVisible ? 0 : 8);
		if (this.todayDateVisible) {
			view.setTextViewText(R.id.today_date, this.dayName);
			this.applyTextColor(view, R.id.today_date);
		}
		// Explicit text colors are applied only when the cell is not hidden.
		if (!hidden) {
			view.setTextColor(R.id.location_name, this.textColor);
			view.setTextColor(R.id.today_name, this.textColor);
		}
	}

	@Override
	public RemoteViews buildRemoteViews() {
		RemoteViews view = new RemoteViews(this.context.getPackageName(), this.layoutId);
		if (this.locationVisible) {
			this.bindTodayHeader(view);
		} else {
			this.bindDay(view);
		}
		this.applyDayBackground(view, selected);
		if (this.clickIntent != null) {
			view.setOnClickPendingIntent(R.id.day_container, this.clickIntent);
		}
		// The day color fills the background only for a selected, visible cell.
		if (this.selected && !this.hidden) {
			RemoteViewHelper.setBackgroundColor(view, R.id.day, this.dayColor);
		}
		this.addSelector(view);
		// A maxWidth of 0 leaves the layout's own width limit in place.
		if (this.maxWidth > 0) {
			view.setInt(R.id.location_name, "setMaxWidth", this.maxWidth);
		}
		return view;
	}

	protected void bindDay(RemoteViews view) {
		// Text shrinks when dayIndex is below sizeRes dp in px. For example, sizeRes 75 at density
		// 2 gives 150, so a dayIndex of 120 is small. A negative sizeRes gives a negative
		// threshold.
		int paddingPx = DimenUtil.dpToPxRounded(this.context, this.sizeRes);
		boolean isSmall = this.dayIndex < paddingPx;
		view.setTextViewText(R.id.today_name, LocaleManager.translate("Today"));
		if (isSmall) {
			RemoteViewHelper.setTextSizeDip(view, R.id.today_name, this.dayNameTextSize);
		}
		view.setViewVisibility(R.id.today_name, View.VISIBLE);
		this.applyTextColor(view, R.id.today_name);
		view.setViewVisibility(R.id.day_name, View.GONE);
		view.setTextViewText(R.id.day_temperature, this.temperatureText);
		if (!this.hidden) {
			view.setTextColor(R.id.day_temperature, this.textColor);
		}
		view.setViewVisibility(R.id.day_temperature, View.VISIBLE);
		if (isSmall) {
			RemoteViewHelper.setTextSizeDip(view, R.id.day_temperature, this.temperatureTextSize);
		}
		// A hidden icon is INVISIBLE (4), so it keeps its space. The icon id is the default icon
		// id plus iconOffset.
		int visibility = this.visible ? 0 : 4;
		view.setViewVisibility(R.id.day_weather_icon, visibility);
		if (visibility == 0) {
			String themeName = this.weatherIcon;
			WidgetIcons icons = WidgetIcons.INSTANCE;
			icons.applyIcon(view, R.id.day_weather_icon, themeName, icons.getDefaultIconId() + this.iconOffset);
		}
	}

	public void setLocationName(String name) {
		this.locationName = name;
	}

	public void setMaxWidth(int width) {
		this.maxWidth = width;
	}

	public void setTodayDateVisible(boolean todayDateVisible) {
		this.todayDateVisible = todayDateVisible;
	}

	public void setLocationVisible(boolean value) {
		this.locationVisible = value;
	}
}
