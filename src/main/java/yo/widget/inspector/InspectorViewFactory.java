/*
 * Builds a SmallInspectorView from the current weather of a MomentModel and handles clicks on it.
 * layoutInfo must be set before createView. createView copies color and opacity, picks the
 * background drawable, then fills the icon, wind, feels-like and temperature texts. handleIntent
 * reads a locationId extra. It either asks the host's widget selection controller to switch
 * location or, when no switch is requested, launches the app. The pinned flag decides whether the
 * built view receives the update PendingIntent.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import rs.core.android.AndroidAssertKt;
import rs.core.locale.LocalizedStrings;
import rs.core.time.Moment;
import rs.core.unit.UnitLabels;
import rs.core.unit.UnitSystems;
import rs.lib.RsSystemContext;

import yo.app.R;
import yo.core.location.LocationManager2;
import yo.core.location.LocationSelector;
import yo.core.location.moment.MomentModel;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherIconPicker;
import yo.core.weather.WeatherText;
import obralio.FloatDataEntity;
import yo.core.weather.part.WindPart;
import yo.host.HostApp;
import yo.host.controller.LocationSwitchController;
import yo.lib.widget.WidgetIcons;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;
import yo.widget.forecast.view.BaseWidgetView;
import yo.widget.forecast.view.ForecastCellStyle;
import yo.widget.forecast.view.ForecastSettings;

public class InspectorViewFactory {
    private final MomentModel moment;
    public ForecastCellStyle layoutInfo;
    public ForecastSettings settings;
    private Context context = RsSystemContext.requireInstance().getAppContext();
    private final LocationSelector selector;
    private boolean pinned;

    public InspectorViewFactory(MomentModel moment, LocationSelector selector) {
        this.selector = selector;
        this.moment = moment;
    }

    /**
     * A new WeatherIconPicker is created on each call, and its adjusted icon id for the given
     * weather and pending-update state is returned unchanged.
     */
    private int computeValue(CurrentWeather weather, boolean pendingUpdate) {
        WeatherIconPicker weatherIconPicker = new WeatherIconPicker();
        return weatherIconPicker.getAdjustedIconId(weather, pendingUpdate);
    }

    private void copyLayout(SmallInspectorView view) {
        ForecastCellStyle layoutInfo = this.layoutInfo;
        view.backgroundColor = layoutInfo.backgroundColor;
        // The style's textSize is used as the view's opacity.
        view.alpha = layoutInfo.textSize;
    }

    private void fillDetails(SmallInspectorView view) {
        CurrentWeather weather = moment.getWeather();
        // The icon, wind and feels-like lines appear only when hasWeather is true and isExpired()
        // returns false.
        boolean isReady = weather.hasWeather && !weather.isExpired();
        view.weatherIconVisible = isReady;
        view.iconName = layoutInfo.themeName;
        boolean isPendingUpdate = moment.hasPendingUpdates();
        // The stored id is the default icon id plus the picker's adjusted id, so the picker result
        // acts as an offset from the default.
        view.iconTint = WidgetIcons.INSTANCE.getDefaultIconId() + computeValue(weather, isPendingUpdate);
        boolean hasWind = weather.hasWeather && !weather.isExpired();
        if (hasWind) {
            String s = buildWindText(weather);
            if (s != null) {
                view.topText = LocalizedStrings.translate("Wind") + " " + s;
            }
        }
        boolean hasFeelsLike = weather.hasWeather && !weather.isExpired();
        if (hasFeelsLike) {
            String s = WeatherText.describeFeelsLike(weather);
            if (s != null) {
                view.bottomText = s;
            }
        }
        view.temperatureText = WeatherText.describeTemperature(weather, false, true);
        // The intent is built for every view but attached only when pinned; otherwise clickIntent
        // stays null.
        PendingIntent clickIntent = WidgetController.createUpdatePendingIntent(context, layoutInfo.rowCount, selector.getCurrentLocationId(), 7);
        if (isPinned()) {
            view.clickIntent = clickIntent;
        }
    }

    private void fillBackground(SmallInspectorView view) {
        // showTrailing selects the top-rounded drawable; otherwise the square one is used.
        view.imageRes = layoutInfo.showTrailing ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
        view.textColor = layoutInfo.textColor;
    }

    /**
     * Returns null when the speed is NaN, so the caller shows no wind line. Otherwise the text is
     * the absolute speed, then a gust range when the gust differs by more than 0.01, then the unit
     * label. It ends with either a translated Variable for an unset direction or a compass point
     * in parentheses; a NaN direction adds nothing. For example, speed 5 and gust 8 give 5-8, the
     * unit, then the direction suffix.
     */
    protected String buildWindText(CurrentWeather weather) {
        String text;
        WindPart wind = weather.wind;
        float value = wind.getSpeed().getValue();
        if (Float.isNaN(value)) {
            return null;
        }
        String buf = UnitSystems.formatAspect("wind_speed", Math.abs(value), false);
        float gustValue = wind.getGust().getValue();
        if (!Float.isNaN(gustValue) && Math.abs(Math.abs(value) - Math.abs(gustValue)) > 0.01d) {
            buf += "-" + UnitSystems.formatAspect("wind_speed", Math.abs(gustValue), false);
        }
        text = buf + " " + UnitLabels.getLabel(UnitSystems.getCurrentSystem().unitFor("wind_speed"));
        FloatDataEntity windDirectionPart = wind.getDirection();
        if (windDirectionPart.isUnset()) {
            return text + " " + LocalizedStrings.translate("Variable");
        }
        float value2 = windDirectionPart.getValue();
        if (!Float.isNaN(value2)) {
            return text + " (" + WeatherText.compassDirection(value2, true, false) + ")";
        }
        return text;
    }

    public BaseWidgetView createView() {
        SmallInspectorView view = new SmallInspectorView();
        view.deviceTheme = layoutInfo.theme == WidgetSettings.ThemeMode.THEME_DEVICE;
        copyLayout(view);
        fillBackground(view);
        fillDetails(view);
        return view;
    }

    /**
     * Does nothing without a moment or a locationId extra. When selectLocation declines, the app
     * is opened at the selector's current location instead.
     */
    public void handleIntent(Intent intent) {
        MomentModel momentModel = moment;
        if (momentModel == null) {
            return;
        }
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }
        boolean rotated = selectLocation(locationId);
        if (!rotated) {
            WidgetController.launchApp(context, selector.getCurrentLocationId(), null, null);
        }
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Asks the widget selection controller to switch to the given location at the widget's current moment,
     * unless that location or its parent is already selected for the same moment.
     *
     * @param locationId location id, or parent location id
     * @return true if the location update was requested
     */
    protected boolean selectLocation(String locationId) {
        HostApp host = HostApp.INSTANCE;
        // Returns false right away while the host is not suspended, which makes handleIntent open
        // the app.
        if (!host.isSuspended()) {
            return false;
        }
        LocationSwitchController controller = host.getWidgetSelectionController();
        Moment moment = this.moment.getClock();
        LocationManager2 manager = host.getModel().getLocationManager();

        // nothing to do when the same location is already selected for the same moment
        String currentLocationId = controller.getLocationId();
        String currentParentId = manager.getParentId(currentLocationId);
        // A different moment always leads to an update, even for the same location. For the same
        // moment, a match on either the current location or its parent suppresses the update.
        if (controller.getMoment().equals(moment)) {
            if (AndroidAssertKt.isEqual(currentLocationId, locationId) || AndroidAssertKt.isEqual(currentParentId, locationId)) return false;
        }

        controller.updateLocation(locationId, moment);
        return true;
    }
}
