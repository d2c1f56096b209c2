/*
 * Builds the forecast widget's RemoteViews tree from a MomentModel and handles the widget's
 * intents. setSize stores the widget dimensions, subtracts padding and decides whether the time
 * row and the extra inspector column fit. setModel supplies the ForecastCellStyle that the fill
 * methods read, so it must run before buildViewTree. buildViewTree recomputes a ForecastLayout,
 * creates a TodayCell followed by ForecastDayView cells and, in some modes, a buttons cell, and
 * drives the ForecastTimeController for the time row. onReceive and onLocationUpdate move the
 * shared Moment clock that later builds read.
 */
package yo.widget.forecast.view;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.core.CoreConfig;
import rs.core.android.AndroidAssertKt;
import rs.core.event.UnitSignal;
import rs.core.locale.LocaleManager;
import rs.core.locale.LocalizedStrings;
import rs.core.locale.LocaleUtil;
import rs.core.service.CrashReporter;
import rs.core.time.Moment;
import rs.core.time.TimeUtil;
import rs.core.unit.UnitSystems;
import rs.lib.AppLog;
import rs.lib.RsSystemContext;
import rs.lib.android.util.DimenUtil;

import yo.app.R;
import yo.core.location.LocationSelector;
import yo.core.location.moment.MomentModel;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherIconPicker;
import yo.core.weather.WeatherPeriod;
import yo.host.HostApp;
import yo.host.WidgetMomentChangeEvent;
import yo.host.controller.LocationSwitchController;
import yo.notification.ongoing.NotificationColors;
import yo.os.resources.DimenIds;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;
import yo.widget.clock.util.ClockSmallViewConfigurator;
import yo.widget.clock.util.LayoutSizeAccumulator;
import yo.widget.clock.util.WidestDigitMeasurer;
import yo.widget.forecast.ForecastPendingIntents;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.RemoteViewsUpdater;
import yo.widget.forecast.view.utils.WidgetColors;
import yo.widget.inspector.InspectorViewFactory;
import obralio.FloatDataEntity;

public class ForecastViewController {
	/**
	 * These are thresholds in dp. isCellWidthEnough converts minCellWidth to px before comparing,
	 * while isLargeLayout compares maxCellWidth with a value already converted to dp.
	 */
	public int minCellWidth = 115;
	public int maxCellWidth = 142;
	public UnitSignal changeEvent = new UnitSignal();
	private ForecastLayout layout;
	private final InspectorViewFactory inspector;
	private final MomentModel moment;
	private final Moment timeline;
	private final LocationSelector location;
	private final WeatherIconPicker weatherMapper;
	private WidestDigitMeasurer temperatureFormatter;
	private ForecastTimeController remoteUpdater;
	private final String logTag;
	private ForecastCellStyle model;
	private boolean showFooter;
	private RemoteViewsUpdater footerCell;
	private List dayCells;
	public boolean showInspector = true;
	/**
	 * Starts at -1 so the first setSize call with real sizes is never treated as unchanged.
	 */
	private int heightDp = -1;
	private ForecastIntentFactory dataProvider;
	private boolean interactionEnabled = true;
	public boolean bottomAligned;
	private ForecastPendingIntents listener;
	/**
	 * Index of the selected day cell; index 0 is the today cell.
	 */
	private int selectedDay;
	public boolean showInfoRow = true;
	private boolean compact;
	private LayoutSizeAccumulator textMeasurer;
	private ClockSmallViewConfigurator iconResolver;
	private Context context;
	private Date date;
	private boolean placeholderTemperature;
	private int widthDp;
	private boolean timeRowVisible = true;
	private boolean additionalSectionVisible;

	public ForecastViewController(MomentModel model) {
		// Debug builds tag logs with the runtime class name; other builds use a fixed tag.
		this.logTag = CoreConfig.isDebug ? getClass().getSimpleName() : "ForecastViewController";
		this.context = RsSystemContext.getInstance().getContext();
		this.date = new Date();
		this.dayCells = new ArrayList();
		moment = model;
		timeline = model.getClock();
		location = model.getLocation();
		temperatureFormatter = new WidestDigitMeasurer(context);

		// remoteUpdater and inspector share the same clock and location as this controller, so
		// clock changes made in onReceive reach them.
		remoteUpdater = new ForecastTimeController(timeline, location);

		inspector = new InspectorViewFactory(model, location);
		weatherMapper = new WeatherIconPicker();

		textMeasurer = new LayoutSizeAccumulator(RsSystemContext.getInstance().getContext());
		iconResolver = new ClockSmallViewConfigurator(RsSystemContext.getInstance().getContext());
	}

	/**
	 * Defaults come from the style: textSize is used as the cell alpha, plus the backgroundColor.
	 * Only when the time row is visible and WidgetController.updatesEnabled is false do the
	 * selection-dependent values from WidgetColors replace both.
	 */
	private void fillCellStyle(boolean selected, BaseWidgetView cell) {
		cell.alpha = model.textSize;
		cell.backgroundColor = model.backgroundColor;
		boolean useTwoColors = timeRowVisible && !WidgetController.updatesEnabled;
		if (useTwoColors) {
			WidgetColors.ColorValue left = WidgetColors.resolveColor(model, selected);
			cell.alpha = left.alpha;
			cell.backgroundColor = left.color;
		}
	}

	private void buildLayout() {
		ForecastLayout l = new ForecastLayout();
		textMeasurer.clear();
		// The narrow day cell width is the sum of 8dp, the icon size, the width of a sample
		// temperature, and 2dp.
		textMeasurer.addDpSize(8, 0, true);
		int iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_icon_size);
		textMeasurer.addSize(iconSize, 0, true);
		int textSize = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_temperature_size);
		String widest = temperatureFormatter.getWidestDigit();
		// The sample temperature is two widest digits, with "+" prepended for metric or "°"
		// appended otherwise. For example, if the widest digit is 8, the text measured is +88 or
		// 88°.
		String text = widest + widest;
		if (UnitSystems.getCurrentSystem().isMetric()) {
			text = "+" + text;
		} else {
			text = text + "°";
		}
		textMeasurer.addText(textSize, text, true);
		textMeasurer.addDpSize(2, 0, true);
		// This width must be read before measureTodayWidth runs, because that method clears the
		// shared textMeasurer.
		int dayCellWidth = textMeasurer.getWidth();
		int todayCellWidth = measureTodayWidth();

		// widthDp holds a px value after setSize, so it is converted to dp here before
		// isLargeLayout compares it with maxCellWidth.
		int heightLimit = DimenUtil.pxToDp(this.context, this.widthDp);

		int dayCellLayoutId = R.layout.forecast_widget_live_day_cell_smaller;
		int timeCellLayoutId = R.layout.forecast_widget_day_cell_smaller;
		int todayCellLayoutId = R.layout.forecast_widget_time_cell_smaller;

		int timeCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_widget_narrow_view_time_cell_width);
		boolean showTimeRow = timeRowVisible;

		boolean myIsLargeLayout = isLargeLayout(heightLimit);

		// The large layout switches all three cell layouts to full size and uses resource widths.
		// From API 31 on, the day cell is as wide as the larger of icon plus padding and the
		// measured date text.
		if (myIsLargeLayout) {
			dayCellLayoutId = R.layout.forecast_widget_live_day_cell;
			timeCellLayoutId = R.layout.forecast_widget_day_cell;
			todayCellLayoutId = R.layout.forecast_widget_time_cell;
			dayCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			if (Build.VERSION.SDK_INT >= 31) {
				dayCellWidth = Math.max(this.context.getResources().getDimensionPixelSize(R.dimen.forecast_day_cell_icon_size) + this.context.getResources().getDimensionPixelSize(DimenIds.dayCellPadding), measureDateWidth());
			}
			timeCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
		}

		// Without a time row, the no-time-bar layouts replace the live and plain day cell layouts
		// chosen above; the today layout keeps the earlier choice.
		if (!showTimeRow) {
			dayCellLayoutId = R.layout.forecast_widget_live_day_cell_no_time_bar;
			timeCellLayoutId = R.layout.forecast_widget_day_cell_no_time_bar;
		}

		int remainingWidth = heightDp;

		// The cap is the forecast day count minus one, or 5 when the count is 0. For a count of 1
		// the cap is 0, leaving only the today cell.
		int maxCellsToShow = 5;
		int cellsToShow = location.weatherLocation.getForecast().getDayCount();
		if (cellsToShow > 0) maxCellsToShow = cellsToShow - 1;
		int footerCellWidth = 0;
		if (compact && !showTimeRow) {
			footerCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width);
		}
		remainingWidth -= todayCellWidth + footerCellWidth;
		// For example, heightDp 600, today width 150, no footer and dayCellWidth 100 give 450 /
		// 100 = 4. That is capped at 6 for a 7-day forecast, then today is added, for 5 cells.
		int dayCells = Math.max(Math.min(remainingWidth / dayCellWidth, maxCellsToShow), 0);
		dayCells += 1;

		int buttonCellWidth = 0;
		if (showTimeRow && remoteUpdater.isCompact()) {
			buttonCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width);
		}
		remainingWidth = heightDp - buttonCellWidth;
		// The time cell count is clamped to the range 3 to 9. For example, 600 / 60 = 10 becomes
		// 9.
		int timeCells = Math.max(Math.min(remainingWidth / timeCellWidth, 9), 3);

		l.maxCellCount = timeCells;
		l.cellWidth = timeCellWidth;
		// The selected color defaults to the opaque notification accent. The light theme replaces
		// it with a fixed color.
		int textColorOpaque = 0xff000000 | NotificationColors.accentColor;
		l.cellColorVisible = true;
		if (this.model.theme == WidgetSettings.ThemeMode.THEME_LIGHT) {
			textColorOpaque = -5302016;
		} else if (this.model.theme == WidgetSettings.ThemeMode.THEME_CUSTOM) {
			// The custom theme keeps the text color but forces hue 0 and raises saturation and
			// value to at least 0.7.
			float[] hsv = new float[3];
			Color.colorToHSV(this.model.textColor, hsv);
			hsv[0] = 0.0F;
			hsv[1] = Math.max(hsv[1], 0.7F);
			hsv[2] = Math.max(hsv[2], 0.7F);
			textColorOpaque = Color.HSVToColor(hsv);
		}

		l.selectedColor = textColorOpaque;
		l.layoutId = R.layout.forecast_widget_layout;
		l.liveDayCellLayoutId = dayCellLayoutId;
		l.dayCellLayoutId = timeCellLayoutId;
		l.enabled = true;
		l.timeCellLayoutId = todayCellLayoutId;
		l.dayCellWidth = dayCellWidth;
		// todayCellWidth is written only for the large layout with a time row; otherwise
		// ForecastLayout keeps its initial value.
		if (myIsLargeLayout && showTimeRow) {
			l.todayCellWidth = todayCellWidth;
		}

		l.dayCellCount = dayCells;

		layout = l;
	}

	private void fillDayCell(boolean isToday, int index, int cellCount, ForecastDayView dayCell) {
		// A cell is bold only when it is the selected day and the time row is shown.
		boolean bold = index == selectedDay && timeRowVisible;

		dayCell.setLayoutId(isToday ? layout.liveDayCellLayoutId : layout.dayCellLayoutId);
		dayCell.setDayIndex(widthDp);
		dayCell.setSizeRes(timeRowVisible ? -1 : 75);
		dayCell.setDayColor(0);
		dayCell.setUseBackgroundImage(model.enabled);
		dayCell.textColor = model.textColor;
		dayCell.weatherIcon = model.themeName;

		dayCell.setSelectedColor(layout.selectedColor);
		// Uses the same condition as applyCellBackground, so dimmed cells are exactly those that
		// may get rounded end backgrounds.
		dayCell.setDimmed(model.showTrailing && (!compact && showInfoRow || bottomAligned && !timeRowVisible));
		dayCell.setHighlighted(layout.highlighted);

		if (isToday) {
			TodayCell parent = (TodayCell) dayCell;
			parent.setTodayDateVisible(true);
			parent.setLocationVisible(timeRowVisible);
		}

		// With an almost transparent background every cell except a selected today cell is styled inverted
		boolean selected = model.textSize <= 0.02F && (!isToday || !bold) ? !bold : bold;

		// Traced: with textSize 0.01, an unselected day at index 2 gets selected = true and the
		// today cell always gets true. With textSize 0.5, selected simply equals bold.
		fillCellStyle(selected, dayCell);

		applyCellBackground(dayCell, index, cellCount);
	}

	private void fillTemperature(boolean isToday, long time, ForecastDayView dayCell) {
		FloatDataEntity temperature;
		CurrentWeather weather;
		// The value is treated as an hour offset when shifting the sample time below.
		float inertia = this.location.getCurrentInfo().getTimeZone();
		if (isToday) {
			weather = location.weatherLocation.getCurrent().getWeatherData();
			temperature = weather.temperature;
		}
		else {
			// The sample time is 15:00 on the trimmed day, minus the offset in hours. For example,
			// an offset of 3 samples 12 hours after the day start.
			long targetTime = TimeUtil.trimToDay(time) + (long) ((15.0F - inertia) * 3.6E06F);
			WeatherPeriod periodToday = location.weatherLocation.getForecast().getIntervalAt(targetTime);
			// With no forecast interval at that time, the cell's temperature and icon are left
			// untouched.
			if (periodToday == null) return;
			weather = periodToday.getWeatherData();
			WeatherPeriod periodTomorrow = periodToday.next;
			temperature = new FloatDataEntity();
			temperature.setValue(weather.temperature.getValue());
			if (periodTomorrow != null) {
				// dt is the elapsed fraction of the current period at targetTime. For example, a
				// 12:00–18:00 period sampled at 15:00 gives 0.5; the next period's temperature is
				// then blended in with lerpFrom.
				float dt = (float) (targetTime - periodToday.getStartMs()) / (periodToday.getEndMs() - periodToday.getStartMs());
				FloatDataEntity tn = periodTomorrow.getWeatherData().temperature;

				temperature.lerpFrom(tn, dt);
			}
		}
		// Cells without weather data are left untouched.
		if (!weather.hasWeather) return;
		// The placeholder flag replaces any real reading with a fixed 25.
		if (placeholderTemperature) {
			temperature = new FloatDataEntity();
			temperature.setValue(25f);
		}
		String text = formatTemperature(temperature, weather.isExpired());
		// hasWeather is always true at this point, so isExpired alone both forces "?" and hides the
		// icon.
		if (!weather.hasWeather || weather.isExpired()) {
			dayCell.setIconVisible(false);
		}
		dayCell.setTemperatureText(text);
		dayCell.iconOffset = weatherMapper.getAdjustedIconId(weather, false);
	}

	private void applyCellBackground(ForecastDayView dayCell, int index, int cellCount) {
		int backgroundId = R.drawable.widget_rect_background;
		// Only trailing styles with a visible info row, or bottom-aligned cells without a time
		// row, round their end cells. The first cell gets a left variant and the last cell a right
		// variant. The compact last cell never uses the bottom-rounded variant.
		if (model.showTrailing && (!compact && showInfoRow || bottomAligned && !timeRowVisible)) {
			if (index == 0) {
				backgroundId = timeRowVisible ? R.drawable.widget_rect_background_left_top_rounded :
						bottomAligned ? R.drawable.widget_rect_background_left_bottom_rounded : R.drawable.widget_rect_background_left_rounded;
			}
			else if (index == cellCount - 1 && !compact) {
				backgroundId = timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded :
						bottomAligned ? R.drawable.widget_rect_background_right_bottom_rounded : R.drawable.widget_rect_background_right_rounded;
			}
			else if (index == cellCount - 1 && compact) {
				backgroundId = timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded : R.drawable.widget_rect_background_right_rounded;
			}
		}

		dayCell.imageRes = backgroundId;
	}

	private boolean isAdditionalColumn(int contentWidthDp) {
		// Requires enough width for a cell, and more than maxCellWidth + 70 dp (212dp by default)
		// in px. At density 2 that is 424px.
		return isCellWidthEnough(contentWidthDp) && contentWidthDp > DimenUtil.dpToPxRounded(this.context, this.maxCellWidth + 70);
	}

	private void fillFooterCell(BaseWidgetView cell) {
		if (model.showTrailing) {
			cell.imageRes = R.drawable.widget_rect_background_right_top_rounded;
		} else {
			cell.imageRes = R.drawable.widget_rect_background;
		}
		cell.setUseBackgroundImage(model.enabled);
		fillCellStyle(false, cell);
	}

	private String formatTemperature(FloatDataEntity data, boolean forceUnset) {
		String value;
		float temperatureValue;

		temperatureValue = data.getValue();
		// Both an explicit unset request and an error on the data show "?".
		if (forceUnset || data.getError() != null) {
			value = "?";
		} else {
			if (Float.isNaN(temperatureValue)) {
				// A NaN value without an error is reported to CrashReporter and also shown as "?".
				CrashReporter.recordException(new IllegalStateException("temperature value is NaN"));
				return "?";
			}
			value = UnitSystems.formatAspect("temperature", temperatureValue, false);

			// The degree sign is added only for non-metric systems.
			if (!UnitSystems.getCurrentSystem().isMetric()) {
				value += "°";
			}
		}

		return value;
	}

	private int computePadding(boolean dayPaddings, boolean timePadding) {
		// Traced at density 1 with the device theme: the base is 2 and the visibility padding is
		// 4. That gives 12 for day paddings, 2 without them, and 18 when timePadding is set, which
		// overrides either result.
		int padding = DimenUtil.dpToPxRounded(this.context, 2);

		int widgetVisibilityPadding;
		if (this.model.theme == WidgetSettings.ThemeMode.THEME_DEVICE || WidgetController.updatesEnabled) {
			widgetVisibilityPadding = DimenUtil.dpToPxRounded(this.context, 4);
		} else {
			widgetVisibilityPadding = 0;
		}

		int result = 0;
		if (dayPaddings) {
			result = (padding + widgetVisibilityPadding) * 2;
		}
		else {
			result = padding;
		}

		if (timePadding) {
			result = (padding + widgetVisibilityPadding) * 3;
		}
		return result;
	}

	private int measureDateWidth() {
		// The shared textMeasurer is cleared before each measurement, so earlier contents must
		// already have been read.
		textMeasurer.clear();
		String languageCode = LocalizedStrings.INSTANCE.getCurrentLanguage();
		String longDateText = LocaleUtil.formatWeekdayDay(timeline.getDayEnd(), languageCode);
		int dateFontSize = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size);
		textMeasurer.addText(dateFontSize, longDateText, true);
		int textWidth = this.textMeasurer.getWidth();

		textMeasurer.clear();
		String temperatureWidthReference = "+00";
		dateFontSize = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size);
		textMeasurer.addText(dateFontSize, temperatureWidthReference, true);
		int temperatureWidth = textMeasurer.getWidth();

		// The cell fits the larger of the date and a "+00" sample at the same font size, plus 6dp
		// of slack.
		int width = Math.max(textWidth, temperatureWidth);
		width += DimenUtil.dpToPxRounded(this.context, 6);
		return width;
	}

	private String formatDate(long time) {
		return LocaleUtil.formatWeekdayDay(time, LocalizedStrings.INSTANCE.getCurrentLanguage());
	}

	private int measureTodayWidth() {
		this.textMeasurer.clear();
		String languageCode = LocalizedStrings.INSTANCE.getCurrentLanguage();
		String dateText = LocaleUtil.formatWeekdayDay(this.timeline.getDayEnd(), languageCode);
		int todaytDateFontSize = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size);
		textMeasurer.addText(todaytDateFontSize, dateText, true);
		int textWidth = textMeasurer.getWidth();
		textMeasurer.clear();
		String todayLabel = LocaleManager.translate("Today");
		textMeasurer.addText(this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), todayLabel, true);
		int todayTextWidth = textMeasurer.getWidth();

		// The today cell fits the larger of its date and the translated "Today" label, plus 6dp.
		int width = Math.max(textWidth, todayTextWidth);
		width += DimenUtil.dpToPxRounded(this.context, 6);
		return width;
	}

	private boolean isCellWidthEnough(int widthDp) {
		// A width of 0 counts as enough, so an unknown width keeps the time row.
		if (widthDp == 0) return true;
		return widthDp >= DimenUtil.dpToPxRounded(this.context, this.minCellWidth);
	}

	private boolean isLargeLayout(int widthDp) {
		// Hiding the time row always forces the large layout, whatever the width.
		return widthDp >= this.maxCellWidth || !timeRowVisible;
	}

	public void setCompact(boolean value) {
		compact = value;
		// The compact flag is mirrored into the time controller, because buildLayout reads
		// remoteUpdater.isCompact.
		remoteUpdater.setCompact(compact);
	}

	public boolean setSize(int heightPx, int widthPx) {
		// Returns false only when both values equal the stored ones, so callers can skip
		// rebuilding.
		if (heightDp == heightPx && widthDp == widthPx) {
			return false;
		}

		heightDp = heightPx;
		widthDp = widthPx;

		// From API 31 on, twice the system widget inner radius is taken off the height. For
		// example, a 16px radius removes 32px.
		if (Build.VERSION.SDK_INT >= 31 && heightPx > 0) {
			int backgroundRadiusPx = context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius);
			heightDp -= backgroundRadiusPx * 2;
		}

		// Both decisions are made on the unreduced width. The width is reduced only when the time
		// row fits, and by both paddings when the extra column also fits. At density 1 with the
		// device theme, that is 12 + 18 = 30px.
		timeRowVisible = isCellWidthEnough(widthDp - computePadding(true, false));
		this.additionalSectionVisible = this.isAdditionalColumn(widthDp - computePadding(true, true));
		if (this.timeRowVisible) {
			widthDp -= computePadding(true, false);
			if (this.additionalSectionVisible) {
				widthDp -= computePadding(true, true);
			}
		}
		AppLog.logFormattedTagged(logTag, "setSize: widthDp=%d, heightDp=%d, timeRowVisible=%b, myIsAdditionalSectionVisible=%b", DimenUtil.pxToDp(this.context, heightPx), DimenUtil.pxToDp(this.context, widthPx), timeRowVisible, additionalSectionVisible);
		return true;
	}

	public void setListener(ForecastPendingIntents listener) {
		this.listener = listener;
		// The listener also reaches the time row controller as its provider.
		remoteUpdater.setProvider(listener);
	}

	public void setModel(ForecastCellStyle model) {
		this.model = model;
	}

	public void fireChange() {
		changeEvent.fire();
	}

	public int getHeaderHeight() {
		return DimenUtil.dpToPxRounded(context, 78);
	}

	public RemoteViews buildRemoteViews() {
		// Rebuilds the whole tree on every call, so all setters must run before this.
		BaseWidgetView view = buildViewTree();
		return view.buildRemoteViews();
	}

	public BaseWidgetView buildViewTree() {
		remoteUpdater.setShowAnnotations(interactionEnabled);
		inspector.setPinned(interactionEnabled);
		ForecastContainerView view = new ForecastContainerView();
		view.clearCells();

		// buildLayout must precede the cell loop, because fillDayCell and applyCellBackground read
		// layout.
		buildLayout();
		view.setLayoutId(layout.layoutId);
		view.setShowTimeBar(timeRowVisible);

		if (timeRowVisible) {
			remoteUpdater.setListener(view);
		}
		inspector.layoutInfo = model;
		inspector.settings = layout;

		long timeMals = timeline.getDayEnd();

		dayCells.clear();
		for (int i = 0, n = layout.dayCellCount; i < n; i++) {
			boolean isToday = i == 0;
			ForecastDayView cell = isToday ? new TodayCell() : new ForecastDayView();
			if (isToday) {
				((TodayCell) cell).setMaxWidth(layout.todayCellWidth);
			}
			// Cells are hidden under the device theme, which also suppresses their explicit text
			// colors.
			cell.setHidden(model.theme == WidgetSettings.ThemeMode.THEME_DEVICE);
			// Without a time row, every day cell counts as selected.
			cell.setSelected(!timeRowVisible || i == selectedDay);
			// When the buttons cell is appended, cellCount includes it, so no day cell reaches the
			// right-rounded background; the buttons cell gets the right end instead.
			fillDayCell(isToday, i, compact && !timeRowVisible ? layout.dayCellCount + 1 : layout.dayCellCount, cell);
			fillDayCellData(isToday, i, timeMals, cell);
			view.addDayCell(cell);
		}

		if (compact && !timeRowVisible) {
			ForecastButtonsView view2 = new ForecastButtonsView();
			view2.setHidden(model.theme == WidgetSettings.ThemeMode.THEME_DEVICE);
			// The buttons cell uses the footer set by setFooter as its listener.
			fillFooterCell(view2);
			view2.setListener(footerCell);
			view.addDayCell(view2);
		}

		if (timeRowVisible) {
			remoteUpdater.setShowAnnotations(interactionEnabled);
			remoteUpdater.setSettings(layout);
			remoteUpdater.setStyle(model);

			boolean darkTheme = model.textSize <= 0.02F;
			boolean selectedDayToday = selectedDay == 0;
			// The controller gets true unless the background is nearly transparent (textSize <=
			// 0.02) and a day other than today is selected.
			remoteUpdater.setDarkTheme(!darkTheme || selectedDayToday);
			remoteUpdater.update();
		}

		// The inspector column appears only when setSize found room for it.
		if (showInspector && additionalSectionVisible) {
			view.setAdditionalView(inspector.createView());
		}

		return view;
	}

	public void onReceive(Intent intent) {
		BaseBundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		// Intents without a locationId are ignored.
		if (locationId == null) return;

		int targetId = extras.getInt("extra_target_id");
		// Target 7 is handed to the inspector, and the clock is left alone.
		if (7 == targetId) {
			inspector.handleIntent(intent);
			return;
		}
		String dateText = extras.getString("date");
		long date = TimeUtil.parseDate(dateText);
		String timeText = extras.getString("time");
		long localTime = TimeUtil.parseTime(timeText);
		AppLog.logTagged(logTag, "onReceive: dateText=" + dateText + ", timeText=" + timeText);
		AppLog.logTagged(logTag, "onReceive: date=" + date + ", localTime=" + localTime);

		Moment clock = timeline;
		// A parsed date of 0 is treated as no date. The day start moves only when the date falls
		// on another day or the clock is not in its "day" part. Otherwise a local time is applied,
		// and with neither value the clock returns to live.
		if (date != 0L) {
			if (TimeUtil.dayDifference(clock.getLocalTimeMs(), date) != 0L || !"day".equals(clock.getDayPart())) {
				clock.setDayStart(date);
			}
		} else if (localTime != 0L) {
			clock.setLocalTime(localTime);
		} else if (!clock.isLive()) {
			clock.setLive();
		}

		LocationSwitchController selectionController = HostApp.INSTANCE.getWidgetSelectionController();
		// -1 is both the default and the "no item" marker, so only a real item id updates the
		// selection.
		if (intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1) {
			int itemId = intent.getExtras().getInt("extra_item_id");
			selectionController.setValue(model.rowCount, itemId);
		}

		selectionController.updateLocation(locationId, clock);

		// Listeners are notified only after the location switch, so they see both changes
		// together. Validation is then paused on the moment.
		clock.notifyChanged();
		moment.markChanged();
		moment.pauseValidation();
	}

	private void logDebug(String text, Object... args) {
		AppLog.logFormattedIfEnabled(logTag, text, args);
	}

	private void fillDayCellData(boolean isToday, int index, long timeMals, ForecastDayView dayCell) {
		boolean isSelectedDay = !timeRowVisible || index == selectedDay;
		String dayName = null;

		long time = 0;
		long dayStartMs = TimeUtil.startOfDay(timeMals);
		// The sample time is 15:00 on the day plus index days. For example, index 2 gives the day
		// start + 15h + 2 days.
		long noonMs = dayStartMs + 15 * TimeUtil.HOUR;
		noonMs += TimeUtil.DAY * index;
		// The today cell with a time row is named from timeMals and shows the location. time stays
		// 0, so its click intent gets 0.
		if (isToday && timeRowVisible) {
			TodayCell todayCell = (TodayCell) dayCell;
			dayName = formatDate(timeMals);
			dayCell.setDayName(dayName);
			todayCell.setLocationName(this.location.getCurrentInfo().getName());
		} else {
			time = noonMs;
			dayName = formatDate(time);
			dayCell.setDayName(dayName);
		}

		// Weekend coloring is decided from the sample time, even for the today cell.
		dayCell.setUseSelectedColor(this.location.getCurrentInfo().isWeekend(noonMs));

		fillTemperature(isToday, noonMs, dayCell);

		// Click intents are attached only when interaction is enabled and a data provider was set.
		if (interactionEnabled && this.dataProvider != null) {
			PendingIntent intent = this.dataProvider.createIntent(index, isSelectedDay, this.location.getCurrentInfo(), time);
			dayCell.setClickIntent(intent);
		}
	}

	public boolean isTimeRowVisible() {
		return timeRowVisible;
	}

	public void onLocationUpdate(WidgetMomentChangeEvent event) {
		Moment clock = moment.getClock();
		LocationSelector locationSelector = location;
		boolean sameId = AndroidAssertKt.sameId(locationSelector.getCurrentLocationId(), event.widgetId);
		// A matching current or source location id copies the event's moment. Any other widget
		// returns the clock to live and notifies listeners.
		if (sameId || AndroidAssertKt.sameId(locationSelector.getSourceId(), event.widgetId)) {
			clock.assign(event.moment);
		} else {
			clock.setLive();
			clock.notifyChanged();
		}
	}

	public void setFooter(RemoteViewsUpdater footer) {
		footerCell = footer;
		// The same footer is also the time row's header provider.
		remoteUpdater.setHeaderProvider(footer);
	}

	public void setDataProvider(ForecastIntentFactory dataProvider) {
		this.dataProvider = dataProvider;
	}

	public void setInteractionEnabled(boolean value) {
		interactionEnabled = value;
		logDebug("setInteractionEnabled: %b", value);
	}

	public void setShowFooter(boolean b) {
		showFooter = b;
	}

	public void setSelectedDay(int value) {
		logDebug("setSelectedDay: %d", value);
		selectedDay = value;
	}

}
