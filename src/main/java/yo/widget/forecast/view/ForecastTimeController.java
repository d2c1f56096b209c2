/*
 * Builds the cells of a widget's forecast time bar and hands them, in order, to a
 * ForecastContainerView. update takes the widget moment as its reference time. updateParams then
 * sizes the bar through ForecastTimeLineConfigurator and works out each cell's UTC timestamp, the
 * current cell and an optional highlighted cell. Next an optional header view is emitted, followed
 * by one ForecastCell per slot with its style, time label, temperature and weather icon filled in.
 * setSettings, setStyle and setListener must be called before update, because update and its
 * helpers dereference config, style and listener. Cell weather comes from a ForecastCellWeather
 * cache whose loader reads forecast intervals of the selected location.
 */
package yo.widget.forecast.view;

import java.util.ArrayList;
import java.util.List;

import rs.core.android.AndroidAssertKt;
import rs.core.astro.AstroCalculator;
import rs.core.time.Moment;
import rs.core.time.TimeFormat;
import rs.core.time.TimeFormats;
import rs.core.time.TimeUtil;
import rs.core.unit.UnitSystems;
import rs.lib.AppLog;

import yo.app.R;
import yo.core.location.LocationInfo;
import yo.core.location.LocationSelector;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherIconPicker;
import yo.core.weather.WeatherPeriod;
import yo.lib.widget.WidgetIcons;
import yo.notification.ongoing.ForecastTimeBarWidget;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;
import yo.widget.forecast.ForecastPendingIntents;
import yo.widget.forecast.RemoteViewsUpdater;
import yo.widget.forecast.view.utils.WidgetColors;

/**
 * Builds the forecast time bar cells and passes them to the listener.
 */
public class ForecastTimeController {
    private final Moment widgetState;
    private List cells;
    private CellSize params;
    private ForecastContainerView listener;
    private RemoteViewsUpdater headerProvider;
    private boolean showHeader;

    private boolean hasAnnotations;

    /**
     * Number of cells shown
     */
    private int cellCount;
    private int currentIndex;

    private long dayStart;

    private ForecastTimeLineConfigurator paramsBuilder = new ForecastTimeLineConfigurator();

    /**
     * Force overflow for testing
     */
    private boolean showOverflow = false;

    private long startTime;

    private final LocationSelector locationSelector;
    private ForecastPendingIntents provider;

    private ForecastSettings config;
    private boolean useDarkTheme;
    private final WeatherIconPicker textFormatter;
    private ForecastCellStyle style;
    private int colorBase;
    private ForecastCellWeather weatherCache = new ForecastCellWeather();
    private final AstroCalculator sunCalculator;
    private int nowIndex;


    public ForecastTimeController(Moment widgetState, LocationSelector locationSelector) {
        this.widgetState = widgetState;
        this.locationSelector = locationSelector;
        this.textFormatter = new WeatherIconPicker();
        this.sunCalculator = new AstroCalculator();

        // The cache loads forecast intervals lazily through loadRange, so it always reads the
        // location that is selected when a cell asks for weather.
        this.weatherCache.setWeatherIntervalsProvider((from, to) -> loadRange(from, to));

    }

    public void setSettings(ForecastSettings config) {
        this.config = config;
    }

    /**
     * dayStart must be set before updateParams, because cellTime and indexForTime read it there.
     * Each call appends a fresh header and cells to the listener.
     */
    public void update() {
        colorBase = WidgetIcons.INSTANCE.getDefaultIconId();

        dayStart = widgetState.getLocalTimeMs();

        updateParams();

        if (showHeader) {
            ForecastButtonsView view = new ForecastButtonsView();
            view.setHidden(style.theme == WidgetSettings.ThemeMode.THEME_DEVICE);
            fillHeaderStyle(view);
            view.setListener(headerProvider);
            listener.addTimeBarCell(view);
        }

        int n = cellCount;
        for (int i = 0; i < n; i++) {
            ForecastCell forecastCell = new ForecastCell();
            // Under the device theme, cells are marked plain and get no explicit time or
            // temperature colors in fillCellStyle.
            forecastCell.plainCell = style.theme == WidgetSettings.ThemeMode.THEME_DEVICE;
            fillCellStyle(i, forecastCell);
            fillCell(i, forecastCell);
            // Click intents go only to the current and later cells, and only when annotations are
            // on.
            if (i >= currentIndex && hasAnnotations){
                applyExtras(forecastCell, i);
            }

            listener.addTimeBarCell(forecastCell);

        }
    }

    /**
     * Recomputes the layout, the cell timestamps, currentIndex and nowIndex. currentIndex and
     * cells are set before indexForTime runs, because that method reads both.
     */
    private void updateParams() {
        cellCount = 0;
        startTime = 0L;

        LocationInfo info = locationSelector.getCurrentInfo();
        long localNow = TimeUtil.getLocalNow(info.getTimeZone());
        paramsBuilder.maxNowHour = getNoonHour();
        paramsBuilder.setToday(widgetState.isAtDayEnd());
        paramsBuilder.setMaxCellCount(config.maxCellCount);

        // The fractional hour is rounded to the nearest hour, so 23.6 becomes 24, which is clamped
        // to 23 to stay a valid hour.
        int localHour = Math.round(TimeUtil.getFractionalHour(localNow));
        if (localHour == 24) {
            localHour = 23;
        }
        paramsBuilder.setNowHour(localHour);
        params= paramsBuilder.configure();

        if (AppLog.logInfo) {
            AppLog.logFormattedTagged("ForecastTimeViewController", "updateParams: maxCellCount=%d, cellCount=%d", paramsBuilder.getMaxCellCount(), params.getWidth());
        }

        AndroidAssertKt.assertTrue(params.getWidth() <= config.maxCellCount, "Cell count can't be grater than max");

        cellCount = params.getWidth();
        int different = params.getHeight();
        startTime = params.getDepth();
        // The height is the divisor when currentIndex is computed for times after noon, so a zero
        // would break that division.
        AndroidAssertKt.assertFalse(different == 0, "Not initilized");

        cells = new ArrayList(cellCount);
        for (int i = 0; i < cellCount; i++) {
            long time = cellTime(i);
            DateValue cell = new DateValue(time);
            cells.add(cell);
        }
        // -1 means no current cell: unless the widget is at day end, every cell counts as after
        // the current one.
        currentIndex = -1;

        if (widgetState.isAtDayEnd()) {
            long time = TimeUtil.getLocalNow(widgetState.getTimeZone());

            currentIndex = 0;
            int hour = TimeUtil.getHour(time);
            if (hour >= getNoonHour()) {
                // cells after noon cover a fixed number of hours each
                currentIndex = (int) ((TimeUtil.getFractionalHour(time) - getNoonHour()) / different);
            }
        }

        // nowIndex marks a highlighted cell for a fixed moment, that is, when there is no day part
        // and the widget is not live. It is found from the hour of the widget moment.
        nowIndex = -1;
        if (widgetState.getDayPart() == null && !widgetState.isLive()) {
            nowIndex = this.indexForTime(TimeUtil.getFractionalHour(dayStart));
        }

    }

    public boolean isCompact() {
        return showHeader;
    }

    public void setListener(ForecastContainerView listener) {
        this.listener = listener;
    }

    public void setHeaderProvider(RemoteViewsUpdater value) {
        this.headerProvider = value;
    }

    public void setShowAnnotations(boolean value) {
        hasAnnotations = value;

    }

    public void setDarkTheme(boolean value) {
        useDarkTheme = value;
    }

    public void setCompact(boolean value) {
        showHeader = value;
    }

    public void setProvider(ForecastPendingIntents forecastPendingIntents) {
        provider = forecastPendingIntents;
    }

    public void setStyle(ForecastCellStyle style) {
        this.style = style;
    }

    /**
     * Later assignments win: the resolved theme color first, then the settings' alpha and color
     * when updates are enabled, and finally the fixed highlight of 0.8 alpha and 0x117eb1 for the
     * now cell.
     */
    private void applyTextStyle(boolean isNow, BaseWidgetView view) {
        WidgetColors.ColorValue colorValue = WidgetColors.resolveColor(style, useDarkTheme);
        view.alpha = colorValue.alpha;
        view.backgroundColor = colorValue.color;

        if (WidgetController.updatesEnabled) {
            view.alpha = style.textSize;
            view.backgroundColor = style.backgroundColor;
        }

        int nowColor = 0x117eb1;

        if (isNow) {
            view.alpha = 0.8f;
            view.backgroundColor = nowColor;
        }
    }

    /**
     * time stays 0 for the current cell. Later cells pass their local time, and the last cell is
     * pushed to 23:59 so it stands for the end of the day.
     */
    private void applyExtras(ForecastCell cell, int i) {
        long time = 0;
        if (i > currentIndex) {
            time = TimeUtil.toLocalTime(((DateValue) cells.get(i)).timestamp, locationSelector.getCurrentInfo().getTimeZone());
            if (i == cellCount - 1) {
                time = TimeUtil.setHours(time, 23 + 59 / 60f);
            }
        }
        // && binds tighter than ||, so the current cell counts as now only when no nowIndex is
        // set, while the nowIndex cell always does.
        boolean isNow = i == currentIndex && nowIndex == -1 || i == nowIndex;
        if (provider != null) cell.clickIntent = provider.createIntent(i, isNow, locationSelector.getCurrentInfo(), time);
    }

    private void fillCellStyle(int i, ForecastCell cell) {
        cell.width = config.cellWidth;

        // Only a nowIndex cell after the current cell gets the highlight background and accent.
        boolean isNow = i > currentIndex && nowIndex == i;
        this.applyTextStyle(isNow, cell);
        cell.backgroundAccent = isNow;
        int bg = R.drawable.widget_rect_background;
        if (style.showTrailing) {
            if (i == 0 && !showHeader) {
                bg = R.drawable.widget_rect_background_left_bottom_rounded;
            }
            else if (i == cellCount - 1) {
                bg = R.drawable.widget_rect_background_right_bottom_rounded;
            }
        }
        cell.iconResId = bg;
        cell.setLayoutId(config.timeCellLayoutId);
        boolean deviceTheme = style.theme == WidgetSettings.ThemeMode.THEME_DEVICE;
        if (deviceTheme) {
            cell.timeAccent = currentIndex == i;
        }

        if (!deviceTheme) {
            cell.timeColor = style.textColor;
            float alpha = WidgetColors.resolveColor(style, useDarkTheme).alpha;
            // Temperature text is drawn at half opacity (0x80) unless the background alpha is 0.4
            // or less. At alpha 0.3 it becomes round(255 × 0.7) = 179, and at 0.05 the 0.9 cap
            // gives 230.
            int alphaInt = 0x80;
            if (alpha <= 0.4f) {
                alphaInt = Math.round(0xff * Math.min(1 - alpha, 0.9f));
            }
            // Only the alpha byte is replaced: the low 24 bits keep the RGB of textColor.
            cell.temperatureColor = (alphaInt << 24) | (style.textColor & 0xffFFff);
        }

        cell.iconName = style.themeName;
    }

    private void fillHeaderStyle(BaseWidgetView cell) {
        if (style.showTrailing) {
            cell.imageRes = R.drawable.widget_rect_background_left_bottom_rounded;
        }
        else {
            cell.imageRes = R.drawable.widget_rect_background;
        }

        cell.setUseBackgroundImage(style.enabled);

        // applyTextStyle runs next and replaces alpha and backgroundColor again with its own
        // resolution order.
        WidgetColors.ColorValue colorValue = WidgetColors.resolveColor(style, true);
        cell.alpha = colorValue.alpha;
        cell.backgroundColor = colorValue.color;
        this.applyTextStyle(false, cell);
    }

    private int findTextIndex(String name, boolean night) {
        if (name == null) return -1;
        return textFormatter.resolveIconId(name, night);
    }

    /**
     * Sets today's time to the given fractional hour and formats it. In 24-hour mode an hour of 24
     * returns "24:00" instead of wrapping to midnight.
     */
    private String formatTime(float hour) {
        TimeFormat timeFormat = TimeFormats.INSTANCE.getCurrent();

        long time = TimeUtil.setHours(TimeUtil.getNow(), hour);
        String timeString = timeFormat.formatTimeFull(time, false, true);

        if (!timeFormat.isTwentyFourHour()) {
            int min = TimeUtil.getHour(time);
            int hour24 = TimeUtil.getHour(time);
            if (hour24 == 0) {
                String minPart = timeFormat.formatHour(time);
                if (min < 12) {
                    timeString = minPart + " " + timeFormat.formatTime(time);
                } else {
                    timeString = minPart + ":00";
                }
            }
        } else if (hour == 24) {
            return "24:00";
        }

        return timeString;
    }

    /**
     * A degree sign is appended when the unit system's own format does not include one.
     */
    private String formatTemperature(float t) {
        String text = UnitSystems.formatAspect("temperature", t, false);
        if (!UnitSystems.getCurrentSystem().hasDegreeSign()) {
            text += "°";
        }
        return text;
    }

    /**
     * The day start of the reference moment is used as the local base. The last cell is forced to
     * 23.99 h so it closes the day, and the local result is converted to UTC with the location's
     * offset.
     */
    private long cellTime(int i) {
        LocationInfo info = locationSelector.getCurrentInfo();
        float timeZoneOffset = info.getTimeZone();

        long dayStart = TimeUtil.getDayStart(this.dayStart);

        CellSize config = this.params;
        float hour;
        hour = ForecastTimeBarWidget.hourForCell(i, config, widgetState.isAtDayEnd(), locationSelector.getCurrentInfo());

        return TimeUtil.toUtcTime(TimeUtil.setHours(dayStart, i == cellCount - 1 ? 23.99f : hour), timeZoneOffset);
    }

    /**
     * Returns the index of the cell that holds the given hour of the day.
     *
     * @param time hour of the day
     * @return cell index
     */
    private int indexForTime(float time) {
        // 59 × 1 is integer 59, so the threshold is 23 + 59/60 ≈ 23.98 h, and anything from then
        // on maps to the last cell.
        if (time >= 23 + 59 * 1 / 60f) {
            return cellCount - 1;
        }
        // Away from day end, hours spread linearly over the cells: with 7 cells, 12 h gives 0.5 ×
        // 6 = 3.
        if (!widgetState.isAtDayEnd()) {
            float factor = time / 24;
            return (int) (factor * (cellCount - 1));
        }

        if (time < startTime && startTime <= getNoonHour()) {
            // as current hour
            return 0;
        }
        // At day end, with startTime 6, 18 h, currentIndex 1 and 8 cells: position is 12/18 ≈ 0.67
        // and start is 2, so the result is 2 + (int)(0.67 × 5) = 5.
        float position = (time - startTime) / (24 - startTime);
        int start = time > getNoonHour() ? currentIndex + 1 : 1;
        int count = cells.size() - 1;
        int index = (int) (position * (count - start));
        return start + index;
    }

    private int getNoonHour() {
        return 12;
    }

    /**
     * At day end the current cell shows the live temperature, or nothing when it has expired.
     * Other cells from the current one onward interpolate the forecast at the cell's timestamp,
     * which may have been moved to the start of precipitation. NaN yields null, so no text is
     * shown.
     */
    private String temperatureText(int index) {
        float temperature = Float.NaN;
        if (widgetState.isAtDayEnd() && index == currentIndex) {
            CurrentWeather weather = locationSelector.weatherLocation.getCurrent().getWeatherData();
            temperature = weather.temperature.getValue();
            if (weather.isExpired()) {
                temperature = Float.NaN;
            }
        } else if (!widgetState.isAtDayEnd() || index >= currentIndex) {
            temperature = locationSelector.weatherLocation.getForecast().interpolateAt(((DateValue) cells.get(index)).timestamp);
        }
        if (Float.isNaN(temperature)) return null;
        if (showOverflow) {
            return "+25";
        }
        return this.formatTemperature(temperature);
    }

    /**
     * Cells before the current one get an empty label, and the current cell gets a dot.
     */
    private CharSequence timeLabel(int i) {
        if (i < currentIndex && i > 0) return "";
        if (i == currentIndex) return "●";
        if (i == 0 && i < currentIndex) return "";
        long time = TimeUtil.toLocalTime(((DateValue) cells.get(i)).timestamp, locationSelector.getCurrentInfo().getTimeZone());
        TimeFormat timeFormat = TimeFormats.INSTANCE.getCurrent();
        long hour = TimeUtil.getHour(time);
        // ! For last cell we show 24:00 because there is no 0:00 cell
        if (i == cellCount - 1 && hour == 23) {
            if (timeFormat.isTwentyFourHour()) return "24:00";
            // In 12-hour mode the time is floored to the hour and one hour is added, so the last
            // cell shows the label of the following hour.
            time = TimeUtil.floorToHour(time) + 60 * 60 * 1000;
        }

        return timeFormat.formatHourLabel(time);
    }

    /**
     * It counts as night when the sun is below the horizon at the cell's timestamp at the
     * location's coordinates.
     */
    private boolean isNight(int i) {
        LocationInfo info = locationSelector.getCurrentInfo();

        sunCalculator.setTime(((DateValue) cells.get(i)).timestamp);
        return sunCalculator.getSunPosition(info.getCoordinates()).elevation < 0;
    }

    private List loadRange(Long from, Long to) {
        return locationSelector.weatherLocation.getForecast().getIntervalsBetween(from, to);
    }

    /**
     * For a cell after the current one, other than the last, whose period has rain or snow
     * starting later than the cell's time, the cell timestamp is moved to that start and the label
     * shows the exact time. fillCell runs this first, so the temperature and icon that follow use
     * the moved timestamp.
     */
    private void applyCellTimeLabel(int i, ForecastCell cell) {
        cell.timeText = timeLabel(i);
        if (i > currentIndex) {
            if (i == cellCount - 1) {
                return;
            }
            DateValue cellTime = (DateValue) cells.get(i);
            long min = cellTime.timestamp;
            WeatherPeriod weather = this.getWeather(i);
            if (weather == null) return;
            CurrentWeather weather1 = weather.getWeatherData();
            if (!weather1.sky.getPrecipitation().isRain() && !weather1.sky.getPrecipitation().isSnow()) {
                return;
            }
            long time = weather.getStartMs();
            if (time > min) {
                cellTime.timestamp = time;
                cell.timeText = this.formatTime(TimeUtil.getFractionalHour(TimeUtil.toLocalTime(time, locationSelector.getCurrentInfo().getTimeZone())));
            }
        }
    }

    /**
     * At day end the current cell takes its icon from the current weather, and later cells from
     * their forecast period. The icon resource is colorBase, the default icon id set in update,
     * plus the picker's offset, stored in windSpeed.
     */
    private void applyCellLabel(ForecastCell cell, int i) {
        boolean condition = i < currentIndex;
        if (condition) return;
        boolean nightState = isNight(i);
        String cellName = null;

        if (widgetState.isAtDayEnd() && i == currentIndex) {
            cellName = textFormatter.pickIconName(locationSelector.weatherLocation.getCurrent().getWeatherData());
        } else {
            WeatherPeriod weather = this.getWeather(i);
            if (weather == null) return;
            cellName = textFormatter.pickIconName(weather.getWeatherData());
        }

        if (cellName == null) {
            return;
        }

        int index = findTextIndex(cellName, nightState);
        cell.windSpeed = colorBase + index;
    }

    private WeatherPeriod getWeather(int index) {
        return weatherCache.weatherForCell(cells, index);
    }

    /**
     * Cells before the current one are left empty.
     */
    private void fillCell(int i, ForecastCell cell) {
        if (i < currentIndex) return;

        applyCellTimeLabel(i, cell);

        cell.temperatureText = temperatureText(i);

        applyCellLabel(cell, i);
    }
}
