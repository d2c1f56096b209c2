/*
 * Builds the hourly forecast strip of an ongoing notification as RemoteViews. update() drives
 * everything: it lays out the cells from the widget width and the moment's clock, then for each
 * cell inflates a cell view and fills its weather icon, hour label, temperature, optional sky
 * background, tint and click intent before appending it to the row. The CellState array and the
 * parallel moments list are shared state written by buildCells and read by cellTime,
 * updateCellWeather and the background builders, so buildCells must run before any cell is added.
 * When the moment is at day end, cells before nowIndex count as past and get no temperature, icon
 * or click. With the offer enabled and either no now cell or no future allowed, the row is hidden
 * and a purchase prompt is shown instead.
 */
package yo.notification.ongoing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rs.core.astro.AstroCalculator;
import rs.core.locale.LocalizedStrings;
import rs.core.time.Moment;
import rs.core.time.TimeFormat;
import rs.core.time.TimeFormats;
import rs.core.time.TimeUtil;
import rs.core.unit.UnitSystems;
import rs.lib.AppLog;
import rs.lib.android.util.Bounds;
import rs.lib.android.util.ContextUtils;
import rs.lib.android.util.PendingIntents;

import yo.app.R;
import yo.core.location.LocationInfo;
import yo.core.location.LocationSelector;
import yo.core.location.weather.ForecastWeather;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherIconCodes;
import yo.core.weather.WeatherIconPicker;
import yo.core.weather.WeatherPeriod;
import yo.host.model.options.HostOptions2;
import yo.lib.widget.WidgetIcons;
import yo.lib.widget.utils.RemoteViewHelper;
import yo.os.resources.Colors;
import yo.os.resources.Ids;
import yo.os.resources.Layouts;
import yo.ui.subscription.SubscriptionNavigator;
import yo.widget.forecast.ForecastPendingIntents;
import yo.widget.forecast.view.CellSize;
import yo.widget.forecast.view.DateValue;
import yo.widget.forecast.view.ForecastCellWeather;
import yo.widget.forecast.view.ForecastTimeLineConfigurator;

public class ForecastTimeBarWidget {
    /**
     * Supplies the font, colors and layout ids; iconSize is used as the layout resource of each
     * cell view.
     */
    private WidgetStyle style;
    /**
     * Local time of the moment in ms, refreshed at the start of update(); cellTime and the click
     * intents take the start of day from it.
     */
    private long now;
    public static String TAG = "ForecastTimeBarView";
    /**
     * Source of the current LocationInfo (time zone, coordinates) and of the current weather and
     * forecast.
     */
    private LocationSelector locationInfo;
    /**
     * Its top holds the system accent color; it is only obtained on API 31+, and updateTime reads
     * it only under the same check.
     */
    private Bounds accentColor;

    /**
     * Per-cell values computed during one update; iconIndex -1 means no icon, hour is the cell's
     * local hour (updateCellWeather may move it), and alpha is the icon opacity in 0..1.
     */
    private static class CellState {
        public CurrentWeather weather;
        public boolean night;
        public int iconIndex = -1;
        public float temperature = Float.NaN;
        public float hour = 0;
        public String label = "";
        public float alpha = 1;
        public RemoteViews views;
    }


    private int currentIndex = -1;
    private CellState[] cells;
    /**
     * Width is the number of cells, height the hour step between regular cells and depth the hour
     * of the first regular cell, as used by hourForCell.
     */
    private CellSize timeline;
    /**
     * Index of the cell showing "now"; it stays -1 unless the moment is at day end, so no cell
     * counts as past otherwise.
     */
    private int nowIndex = -1;
    private int hoursShown = -1;
    private boolean allowFuture = true;
    private boolean clickEnabled = true;
    /**
     * Must be set through setWidthPx before update(), since the cell count is derived from it.
     */
    private int widthPx = -1;
    private Context context;
    private Moment m;
    private AstroCalculator sunCalc;
    private ForecastCellWeather colorFormatter;
    /**
     * One DateValue per cell in cell order, handed to colorFormatter.weatherForCell to find each
     * cell's weather period.
     */
    private List moments;
    private ForecastPendingIntents forecastView;
    private boolean showBackground;
    private int themeColor;
    private WeatherIconPicker weatherCache;

    /**
     * The interval provider is wired to this location's forecast so colorFormatter can fetch the
     * weather periods between two timestamps.
     */
    public ForecastTimeBarWidget(Context context, Moment m, LocationSelector locationInfo, WidgetStyle style, ForecastPendingIntents forecastView) {
        this.context = context;
        this.m = m;
        this.locationInfo = locationInfo;
        sunCalc = new AstroCalculator();
        colorFormatter = new ForecastCellWeather();
        colorFormatter.setWeatherIntervalsProvider((startMs, endMs) -> {
            return getMomentsBetween(startMs, endMs);
        });
        this.forecastView = forecastView;
        this.weatherCache = new WeatherIconPicker();
        this.style = style;
    }

    /**
     * Second pass after all cells exist: writes the font icon into each saved cell view. It is
     * skipped while the offer is shown, and cells left at iconIndex -1 keep the layout's icon
     * state. Alpha is scaled to 0..255, e.g. 0.5 gives 127.
     */
    private void updateCellIcons() {
        if (!isOfferVisible()) return;
        String fontName = style.fontName;
        for (int index = 0; index < cells.length; index++) {
            CellState cell = cells[index];
            int iconIndex = cell.iconIndex;
            boolean visible = iconIndex != -1;
            RemoteViews views = cell.views;
            if (views != null && visible) {
                views.setViewVisibility(R.id.i, View.VISIBLE);
                WidgetIcons.INSTANCE.applyIcon(views, R.id.i, fontName, iconIndex);
                RemoteViewHelper.setImageAlpha(views, R.id.i, (int) (255 * cell.alpha));
            }
        }
    }

    /**
     * The cell count comes from the width, e.g. 400 px at 40 px per cell gives 10, capped at 9.
     * The configured timeline may still yield a different width, which sets the array size.
     */
    private void buildCells() {
        nowIndex = -1;
        float timeZone = m.getTimeZone();
        long day = TimeUtil.localNow(timeZone);
        long d = (long) TimeUtil.getHours(day);
        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        int cellCount = Math.min(9, widthPx / itemWidth);
        ForecastTimeLineConfigurator timeLineConfig = new ForecastTimeLineConfigurator();
        timeLineConfig.setMaxCellCount(cellCount);
        int nowHour = Math.round(TimeUtil.getFractionalHours(day));
        // Rounding turns 23.5 h and later into 24, which is clamped to the last valid hour 23.
        timeLineConfig.setNowHour(nowHour == 24 ? 23 : nowHour);
        timeLineConfig.setToday(m.isAtDayEnd());
        timeLineConfig.maxNowHour = getCellCount();
        timeline = timeLineConfig.configure();
        int timeSpanHours = timeline.getHeight();
        // At day end, cell 0 is now; past 12 whole hours nowIndex moves forward, e.g. at 18.5 h
        // with a 2 h step it becomes (18.5 - 12) / 2 = 3.
        if (m.isAtDayEnd()) {
            nowIndex = 0;
            if (d > getCellCount()) {
                nowIndex = (int) ((TimeUtil.getFractionalHours(day) - (float) getCellCount()) / timeSpanHours);
            }
        }

        cells = new CellState[timeline.getWidth()];
        // Filled in the same order as cells so an index addresses both.
        moments = new ArrayList(cells.length);
        for (int index = 0; index < cells.length; index++) {
            CellState cell = new CellState();
            long cellTime = cellTime(index);
            moments.add(new DateValue(cellTime));
            cell.hour = TimeUtil.getHours(TimeUtil.utcToLocal(cellTime, timeZone));
            cells[index] = cell;
        }
    }

    /**
     * Only a moment with no day part that is not live gets an index; indexForHour scales the hour
     * over 25, e.g. 12.5 h with 9 cells gives 4.
     */
    private void updateNowIndex() {
        currentIndex = -1;
        Moment m = this.m;
        if (m.getDayPart() != null || m.isLive()) return;
        currentIndex = indexForHour(TimeUtil.getFractionalHours(now));
    }

    /**
     * Past cells and disabled clicks get no intent. The now cell passes activate time 0; later
     * cells pass start of day plus their hour, with the last cell pulled back one minute (24 h
     * becomes 23 h 59 min) so it stays within the same day.
     */
    private void setCellClickIntent(RemoteViews cellViews, int index) {
        if (index < nowIndex) return;
        if (!clickEnabled) return;
        long activateTime = 0;
        if (index > nowIndex) {
            activateTime = TimeUtil.startOfDay(now);
            CellState cell = cells[index];
            float hour = cell.hour;
            if (index == cells.length - 1) {
                hour -= 1.0f / 60;
            }
            activateTime += (long) (TimeUtil.HOUR * hour);
        }
        PendingIntent pendingIntent = forecastView.createIntent(index, false, locationInfo.getCurrentInfo(), activateTime);
        cellViews.setOnClickPendingIntent(R.id.cell, pendingIntent);
    }

    /**
     * Weather is filled before the time label because updateCellWeather can move cell.hour, which
     * updateTime then formats; the view is saved so updateCellIcons can reach it.
     */
    private void addCell(RemoteViews timeBarView, CellState cell, int index) {
        RemoteViews cellViews = new RemoteViews(context.getPackageName(), this.style.iconSize);
        updateCellWeather(cellViews, index);
        updateTime(cellViews, index);
        updateTemperature(cellViews, index);

        if (showBackground) {
            addBackground(cellViews, cell, index, nowIndex);
        }
        float currentHour = TimeUtil.getFractionalHours(now);
        applyCellTint(cellViews);
        setCellClickIntent(cellViews, index);
        cells[index].views = cellViews;
        timeBarView.addView(R.id.timeBar_row, cellViews);
    }

    private void addBackground(RemoteViews cellViews, CellState cell, int index, int nowIndex) {
        RemoteViews backgroundView = buildBackgroundView(index, nowIndex);
        // Clearing the holder first keeps repeated calls from stacking backgrounds.
        cellViews.removeAllViews(R.id.background_holder);
        cellViews.addView(R.id.background_holder, backgroundView);
    }

    /**
     * At day end the now cell shows the current observation (NaN once expired) and past cells show
     * nothing; every other cell interpolates the forecast at its time. A missing value or a shown
     * offer makes the text INVISIBLE, which keeps its space.
     */
    private void updateTemperature(RemoteViews cellView, int index) {
        float temperature;
        if (m.isAtDayEnd() && index == nowIndex) {
            CurrentWeather cw = locationInfo.weatherLocation.getCurrent().getWeatherData();
            temperature = cw.temperature.getValue();
            if (cw.isExpired()) temperature = Float.NaN;
        } else if (m.isAtDayEnd() && index < nowIndex) {
            temperature = Float.NaN;
        } else {
            temperature = locationInfo.weatherLocation.getForecast().interpolateAt(cellTime(index));
        }
        boolean isTemperatureAvailable = !Float.isNaN(temperature);
        boolean visible = isOfferVisible();
        if (!(visible && isTemperatureAvailable)) {
            cellView.setViewVisibility(R.id.t, View.INVISIBLE);
            return;
        }
        String tString = formatTemperature(temperature);
        if (style.useMaxTemp) {
            tString = "+25";
        }

        cellView.setTextViewText(R.id.t, tString);
        if (style.iconColor != null) {
            cellView.setTextColor(R.id.t, style.iconColor);
        }
        cellView.setViewVisibility(R.id.t, View.VISIBLE);
    }

    /**
     * At day end, past cells are skipped entirely. The now cell shows a dot in the highlight
     * color, or the accent color on API 31+. Text alpha is forced to 255 on API 31+ and 128
     * otherwise, e.g. 0xFF336699 becomes 0x80336699.
     */
    private void updateTime(RemoteViews cellView, int index) {
        String label = formatHour(cells[index].hour);
        if (index < nowIndex && index > 0) label = "";
        Integer textColor = null;
        if (index >= nowIndex || !m.isAtDayEnd()) {
            textColor = style.iconColor;
            boolean hasAccentColor = Build.VERSION.SDK_INT >= 31;
            if (index == nowIndex) {
                label = "●";
                textColor = style.highlightColor;
                if (hasAccentColor) textColor = accentColor.top;
            }
            cellView.setViewVisibility(R.id.time, "".equals(label) ? View.GONE : View.VISIBLE);
            cellView.setTextViewText(R.id.time, label);
            if (textColor != null) {
                int alpha = hasAccentColor ? 255 : 128;
                cellView.setTextColor(R.id.time, ((alpha << 24) | (0xffffff & textColor)));
            }
        }
    }

    private int indexForHour(float hour) {
        return (int) (hour / 25 * cells.length);
    }


    /**
     * Returns -1 for a null name; the result is added to themeColor to form a cell's icon index.
     */
    private int skyColorFor(String weatherName, boolean isNight) {
        if (weatherName == null) return -1;
        int iconId = this.weatherCache.resolveIconId(weatherName, isNight);
        // The icon set is indexed like WeatherIconPicker.getAdjustedIconId: codes from mixed on
        // sit two places lower.
        return iconId >= WeatherIconCodes.INSTANCE.getMixed() ? iconId - 2 : iconId;
    }

    /**
     * An hour that rounds up to 24 is midnight: "24:00" in 24-hour format, otherwise the next
     * midnight is formatted. Other hours become today's start plus the hour, e.g. 13.5 formats
     * 13:30.
     */
    private String formatHour(float hour) {
        TimeFormat timeFormat = TimeFormats.INSTANCE.getCurrent();
        long d = TimeUtil.now();
        boolean isMidnight = 24 == Math.round(Math.ceil(hour));
        if (isMidnight && timeFormat.isTwentyFourHour()) {
            return "24:00";
        }
        long t = isMidnight ? TimeUtil.truncateToDay(d) + 24 * 60 * 60 * 1000 : TimeUtil.addHours(TimeUtil.truncateToDay(d), hour);
        return timeFormat.formatHourLabel(t);
    }

    private String formatTemperature(float value) {
        String answer = UnitSystems.formatAspect("temperature", value, false);
        // Adds the degree sign only when the unit system's formatted value lacks one.
        if (!UnitSystems.getCurrentSystem().hasDegreeSign()) {
            answer += "°";
        }
        return answer;
    }

    /**
     * Drawable and tint for the top and bottom halves of a cell background; -1 means not set.
     */
    private static class CellImages {
        public int topColor = -1;
        public int topIcon = -1;
        public int bottomColor = -1;
        public int bottomIcon = -1;
    }

    /**
     * Past cells take the now cell's color for every half, so the past part reads as one color;
     * e.g. index 5 with currentIndex 7 uses cell 7 for both. Otherwise the top takes the previous
     * cell's color and the bottom the cell's own.
     */
    private CellImages createBackground(int index, int currentIndex) {
        boolean isInPast = index < currentIndex;
        boolean isFirst = 0 == index;
        boolean isCurrent = index == currentIndex;
        int currentCellColor = cellColor(isInPast ? currentIndex : index);
        int prevCellColor = cellColor(isInPast || isCurrent ? currentIndex : isFirst ? 0 : index - 1);
        CellImages cellImages = new CellImages();
        if (prevCellColor == currentCellColor) {
            cellImages.topColor = currentCellColor;
            cellImages.topIcon = R.drawable.sky_opaque;
        } else {
            cellImages.topIcon = R.drawable.sky_opaque;
            cellImages.topColor = prevCellColor;
        }
        cellImages.bottomColor = currentCellColor;
        cellImages.bottomIcon = R.drawable.sky_opaque;
        return cellImages;
    }

    /**
     * Start of day of now plus the cell hour is treated as local time and converted to UTC with
     * the location's time zone. The last cell is forced to 23.99 h to stay within the day, and a
     * zero start of day yields 0.
     */
    private long cellTime(int cellIndex) {
        LocationInfo li = locationInfo.getCurrentInfo();
        float tz = li.getTimeZone();
        long today = TimeUtil.startOfDay(now);
        CellSize fIndex = timeline;
        float cellHour = hourForCell(cellIndex, fIndex, m.isAtDayEnd(), locationInfo.getCurrentInfo());
        if (cellIndex == timeline.getWidth() - 1) cellHour = 23.99f;
        if (today == 0) return 0;
        long h = TimeUtil.addHours(today, cellHour);
        return TimeUtil.localToUtc(h, tz);
    }

    /**
     * A cell with no weather counts as kind 1; darkness means the sun is below the horizon at the
     * cell's time.
     */
    private int cellColor(int cellIndex) {
        CurrentWeather weather = cells[cellIndex].weather;
        int kind = weather == null ? 1 : SkyColors.weatherKind(weather);
        boolean darknessState = isBelowHorizon(cellIndex);
        return SkyColors.skyColor(kind, darknessState);
    }

    /**
     * Returns 12, used both as the hour after which nowIndex moves forward and as the
     * configurator's maxNowHour.
     */
    public static int getCellCount() {
        int defaultCount = 13;
        return defaultCount - 1;
    }

    /**
     * Sets only the halves where the color changes: the top fades in the cell's own color when the
     * previous differs, the bottom fades to the next cell's color when that differs. The last cell
     * compares with itself and past cells with the now cell, so neither gets a bottom gradient.
     */
    private CellImages createBackgroundGradient(int index, int currentIndex) {
        boolean isInPast = index < currentIndex;
        boolean isFirst = 0 == index;
        boolean isLast = index == cells.length - 1;
        boolean isCurrent = index == currentIndex;
        int currentCellColor = cellColor(isInPast ? currentIndex : index);
        int prevCellColor = cellColor(isInPast || isCurrent ? currentIndex : isFirst ? 0 : index - 1);
        int nextCellColor = cellColor(isLast ? cells.length - 1 : isInPast ? currentIndex : index + 1);

        CellImages cellImages = new CellImages();
        if (prevCellColor != currentCellColor) {
            cellImages.topColor = currentCellColor;
            cellImages.topIcon = R.drawable.sky_semi_transp_opaque_gradient;
        }
        if (nextCellColor != currentCellColor) {
            cellImages.bottomColor = nextCellColor;
            cellImages.bottomIcon = R.drawable.sky_trasp_semi_transp_gradient;
        }
        return cellImages;
    }

    private PendingIntent createPurchaseIntent() {
        int skuId = 2;
        Intent intent = SubscriptionNavigator.getSubscriptionIntent(getContext(), skuId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 31 take this
        // intent's extras.
        return PendingIntents.getActivity(getContext(), 31, intent, flags);
    }

    /**
     * For another day the cells split 24 h evenly, e.g. width 9 puts cell 2 at 6 h. For today cell
     * 0 is the current local hour, the last is 24, and the rest step from depth, e.g. depth 14 and
     * height 2 put cell 3 at 18 h.
     */
    public static float hourForCell(int cellIndex, CellSize timeline, boolean isToday, LocationInfo li) {
        if (!isToday) {
            return (float) cellIndex / (timeline.getWidth() - 1) * 24;
        }
        if ( cellIndex == 0 ) {
            return TimeUtil.getFractionalHours(TimeUtil.localNow(li.getTimeZone()));
        }
        if (cellIndex == timeline.getWidth() - 1) {
            return 24f;
        }

        return timeline.getDepth() + (cellIndex - 1) * timeline.getHeight();
    }

    /**
     * Exactly the negation of update's showOffer: cell contents are shown only while the purchase
     * prompt is hidden.
     */
    private boolean isOfferVisible() {
        return !offerEnabled || (hasNowCell && allowFuture);
    }

    /**
     * Reuses the single AstroCalculator by resetting its time; a sun elevation below 0 degrees
     * counts as dark.
     */
    private boolean isBelowHorizon(int cellIndex) {
        LocationInfo li = locationInfo.getCurrentInfo();
        AstroCalculator sunCalc = this.sunCalc;
        sunCalc.setTime(cellTime(cellIndex));
        return sunCalc.computeSunPosition(li.getCoordinates()).elevation < 0.0;
    }

    private List getMomentsBetween(Long startMs, Long finishMs) {
        return locationInfo.weatherLocation.getForecast().getIntervalsBetween(startMs, finishMs);
    }

    /**
     * Only cells at or after now get weather. The now cell at day end uses the current
     * observation; other cells use the period colorFormatter picks from moments, and the last cell
     * uses the forecast interval at its own time with its hour pinned to 24. A missing period or
     * icon name returns early, leaving iconIndex -1 and so no icon.
     */
    private void updateCellWeather(RemoteViews cellViews, int index) {
        boolean isCurrent = index == nowIndex;
        boolean isBelowHorizon = false;
        String iconName = null;
        WeatherIconPicker picker = weatherCache;
        boolean isNight = false;
        float alpha = 1;
        CurrentWeather weatherData = null;

        if (index >= nowIndex) {
            isBelowHorizon = isBelowHorizon(index);

            CellState cell = cells[index];

            if (m.isAtDayEnd() && isCurrent) {
                weatherData = locationInfo.weatherLocation.getCurrent().getWeatherData();
                iconName = picker.pickIconName(weatherData);
            } else {
                ForecastWeather forecast = locationInfo.weatherLocation.getForecast();

                long cellTime = ((DateValue) moments.get(index)).timestamp;
                WeatherPeriod weatherPeriod = colorFormatter.weatherForCell(moments, index);
                boolean isLast = index == cells.length - 1;
                if (isLast) {
                    weatherPeriod = forecast.getIntervalAt(cellTime);
                    cell.hour = 24;
                }
                if (weatherPeriod == null) return;
                weatherData = weatherPeriod.getWeatherData();
                isNight = weatherData.sky.getPrecipitation().isRain();
                iconName = picker.pickIconName(weatherData);
                // move the cell hour to the start of the weather period
                boolean isSunrose = weatherData.sky.getPrecipitation().isSnow() || weatherData.sky.getPrecipitation().isHail();
                long startMs = weatherPeriod.getStartMs();
                if (!isLast && isSunrose && startMs > cellTime) {
                    cell.hour = TimeUtil.getFractionalHours(TimeUtil.utcToLocal(startMs, locationInfo.getCurrentInfo().getTimeZone()));
                }
            }

            if (iconName == null) return;
            // Precipitation icons get an opacity from the precipitation intensity; all others stay
            // fully opaque.
            boolean hasAlpha = WeatherIconCodes.isPrecipitation(picker.resolveIconId(iconName, isBelowHorizon));
            alpha = 1;
            if (hasAlpha) {
                alpha = WeatherIconCodes.normalizeOpacity(weatherData.sky.getPrecipitation().getIntensityValue());
            }
            int skyColorIdx = this.skyColorFor(iconName, isBelowHorizon);
            cell.iconIndex = this.themeColor + skyColorIdx;
            cell.night = isNight;
            cell.alpha = alpha;
        }
    }

    /**
     * Writes both halves of a CellImages into the sky image pair of the background view.
     */
    private static void applyTopGradient(RemoteViews backgroundView, CellImages cellImages) {
        backgroundView.setImageViewResource(Ids.skyTop, cellImages.topIcon);
        RemoteViewHelper.setOpaqueColorFilter(backgroundView, Ids.skyTop, cellImages.topColor);
        backgroundView.setImageViewResource(Ids.skyBottom, cellImages.bottomIcon);
        RemoteViewHelper.setOpaqueColorFilter(backgroundView, Ids.skyBottom, cellImages.bottomColor);
    }

    /**
     * Writes a CellImages into the gradient image pair laid over the sky.
     */
    private static void applyBottomGradient(RemoteViews backgroundView, CellImages cellImages) {
        backgroundView.setImageViewResource(Ids.gradientTop, cellImages.topIcon);
        RemoteViewHelper.setOpaqueColorFilter(backgroundView, Ids.gradientTop, cellImages.topColor);
        backgroundView.setImageViewResource(Ids.gradientBottom, cellImages.bottomIcon);
        RemoteViewHelper.setOpaqueColorFilter(backgroundView, Ids.gradientBottom, cellImages.bottomColor);
    }

    /**
     * Set in update() from nowIndex before cells are added, because isOfferVisible reads it.
     */
    private boolean hasNowCell;
    public void setWidthPx(int widthPx) {
        this.widthPx = widthPx;
    }

    /**
     * themeColor and now are set first because cellTime and the icon indices read them. The row is
     * emptied so repeated updates do not duplicate cells, and the accent color is fetched before
     * the cells since updateTime reads it.
     */
    public void update(RemoteViews timeBarView) {
        this.themeColor = WidgetIcons.INSTANCE.getDefaultIconId();
        now = m.getLocalTimeMs();
        long startTime = System.currentTimeMillis();

        timeBarView.removeAllViews(R.id.timeBar_row);

        buildCells();
        updateNowIndex();
        hasNowCell = nowIndex >= 0;
        if (Build.VERSION.SDK_INT >= 31) {
            this.accentColor = ContextUtils.obtainThemeColors(context, android.R.style.Theme_DeviceDefault_DayNight, new int[] {android.R.attr.colorAccent});
        }

        for (int index = 0; index < cells.length; index++) {
            CellState cell = cells[index];
            addCell(timeBarView, cell, index);
        }

        updateCellIcons();

        // Shown when the offer is on and there is either no now cell or no future allowed.
        boolean showOffer = offerEnabled && (!hasNowCell || !allowFuture);
        timeBarView.setViewVisibility(R.id.offer, showOffer ? View.VISIBLE : View.GONE);
        if (showOffer) {
            timeBarView.setTextViewText(R.id.text, LocalizedStrings.translate("Available in Full Version"));
            PendingIntent purchaseIntent = createPurchaseIntent();
            timeBarView.setOnClickPendingIntent(R.id.text, purchaseIntent);
            if (style.iconColor != null) {
                timeBarView.setTextColor(R.id.text, style.iconColor);
            }
            if (style.offerColor != null) {
                int n = R.id.offer_background;
                RemoteViewHelper.setBackgroundColor(timeBarView, n, style.offerColor);
            }

            // set purchase cell visible
            RemoteViewHelper.setVisibleOrGone(timeBarView, R.id.purchase_text, true);
            timeBarView.setTextViewText(R.id.purchase_text, LocalizedStrings.translate("Buy now!"));
            timeBarView.setOnClickPendingIntent(R.id.purchase_text, createPurchaseIntent());
            // The "default" theme keeps the layout's text color; "night" uses the night color and
            // any other theme the regular purchase color.
            String themeId = HostOptions2.getTheme();
            if (!themeId.equals("default")) {
                int color = ContextCompat.getColor(context, Colors.purchaseText);
                if (themeId.equals("night")) {
                    color = ContextCompat.getColor(context, Colors.purchaseTextNight);
                }
                timeBarView.setTextColor(R.id.purchase_text, color);
            }
        }
        // INVISIBLE rather than GONE keeps the row's height while the offer covers it.
        timeBarView.setViewVisibility(R.id.timeBar_row, showOffer ? View.INVISIBLE : View.VISIBLE);

        // Rebuilds the cell states after rendering; the new states hold no views.
        buildCells();
        if (AppLog.logDetailed) AppLog.logFormattedTagged(TAG, "update: finished in %d ms", System.currentTimeMillis() - startTime);
    }

    /**
     * A null offerColor leaves the cell background as the layout sets it.
     */
    protected void applyCellTint(RemoteViews cellView) {
        if (style.offerColor != null) {
            RemoteViewHelper.setBackgroundColor(cellView, R.id.cell, style.offerColor);
        }
    }

    /**
     * The sky pair comes from createBackground, and the gradient overlay from
     * createBackgroundGradient.
     */
    protected RemoteViews buildBackgroundView(int i, int nowIndex) {
        RemoteViews backgroundView = new RemoteViews(context.getPackageName(), Layouts.forecastCellBackground);
        CellImages topCellImages = createBackground(i, nowIndex);
        CellImages bottomCellImages = createBackgroundGradient(i, nowIndex);
        applyTopGradient(backgroundView, topCellImages);
        if (bottomCellImages != null) applyBottomGradient(backgroundView, bottomCellImages);

        return backgroundView;

    }


    /**
     * Set through setOfferEnabled before update(); it decides between cell contents and the
     * purchase prompt.
     */
    private boolean offerEnabled;

    public Context getContext() {
        return context;
    }

    public void setOfferEnabled(boolean value) {
        offerEnabled = value;
    }
}
