package yo.notification.ongoing;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import rs.core.locale.LocalizedStrings;
import rs.core.time.Moment;
import rs.core.time.TimeUtil;
import rs.core.unit.UnitSystems;

import yo.app.R;
import yo.core.location.LocationSelector;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherIconPicker;
import yo.core.weather.WeatherPeriod;
import yo.lib.widget.WidgetIcons;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.ForecastPendingIntents;

/**
 * Builds the big ongoing notification in the style's layouts: style.cellHeight holds the row of
 * day cells (style.rowHeight for today, style.textSize for the next days) over the hourly time bar
 * that ForecastTimeBarWidget fills.
 */
public class NotificationRenderer {
    /**
     * Background colour (RGB) under the forecast rows.
     */
    public static int baseColor = 0x000000;

    private final Context context;
    private final LocationSelector location;
    private final Moment clock;
    private final WidgetStyle style;
    private final ForecastIntentFactory dayIntents;
    private final ForecastTimeBarWidget timeBar;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private int columnCount = 8;
    private int selectedItem;

    public NotificationRenderer(Context context, LocationSelector location, Moment clock, WidgetStyle style, ForecastIntentFactory dayIntents, ForecastPendingIntents timeIntents) {
        this.context = context;
        this.location = location;
        this.clock = clock;
        this.style = style;
        this.dayIntents = dayIntents;
        timeBar = new ForecastTimeBarWidget(context, clock, location, style, timeIntents);
    }

    /**
     * A free licence shows the purchase offer in place of the future hours.
     */
    public void setFreeLicense(boolean free) {
        timeBar.setOfferEnabled(free);
    }

    public void setWidth(int widthPx) {
        timeBar.setWidthPx(widthPx);
    }

    /**
     * Most day cells in the row.
     */
    public void setColumnCount(int count) {
        columnCount = count;
    }

    /**
     * The selected day cell's index.
     */
    public void setItemCount(int item) {
        selectedItem = item;
    }

    public RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), style.cellHeight);
        views.removeAllViews(R.id.forecast_row1);
        int dayCount = Math.min(columnCount, Math.max(1, location.weatherLocation.getForecast().getDayCount()));
        long dayStart = TimeUtil.startOfDay(clock.getLocalTimeMs());
        for (int i = 0; i < dayCount; i++) {
            views.addView(R.id.forecast_row1, createDayCell(i, dayStart + i * TimeUtil.DAY));
        }
        timeBar.update(views);
        return views;
    }

    /**
     * Today shows the current weather under "Today" and the location; other days the forecast at
     * 15:00 under their weekday.
     */
    private RemoteViews createDayCell(int index, long dayStart) {
        boolean today = index == 0;
        RemoteViews cell = new RemoteViews(context.getPackageName(), today ? style.rowHeight : style.textSize);
        CurrentWeather weather;
        long time = dayStart + 15 * TimeUtil.HOUR;
        if (today) {
            weather = location.weatherLocation.getCurrent().getWeatherData();
            cell.setTextViewText(R.id.today_name, LocalizedStrings.translate("Today"));
            // "?" until the selection has reached the selector, as the compact notification shows it.
            cell.setTextViewText(R.id.location_name, location.getCurrentLocationId() != null ? location.getCurrentInfo().getName() : "?");
        } else {
            WeatherPeriod period = location.weatherLocation.getForecast().getIntervalAt(time);
            weather = period != null ? period.getWeatherData() : null;
        }
        cell.setTextViewText(R.id.day_name, TimeUtil.dayFormatter.formatDay(dayStart));
        boolean hasWeather = weather != null && weather.hasWeather;
        cell.setViewVisibility(R.id.day_weather_icon, hasWeather ? View.VISIBLE : View.INVISIBLE);
        cell.setTextViewText(R.id.day_temperature, hasWeather ? UnitSystems.formatAspect("temperature", weather.temperature.getValue(), false) : "?");
        if (hasWeather) {
            WidgetIcons.INSTANCE.applyIcon(cell, R.id.day_weather_icon, style.fontName, WidgetIcons.INSTANCE.getDefaultIconId() + iconPicker.getAdjustedIconId(weather, false));
        }
        if (style.iconColor != null) {
            cell.setTextColor(R.id.day_temperature, style.iconColor);
            cell.setTextColor(R.id.day_name, style.iconColor);
        }
        if (index == selectedItem) {
            cell.setInt(R.id.day, "setBackgroundColor", style.highlightColor);
        }
        PendingIntent intent = dayIntents.createIntent(index, today, location.getCurrentInfo(), today ? 0 : time);
        cell.setOnClickPendingIntent(R.id.day_container, intent);
        return cell;
    }
}
