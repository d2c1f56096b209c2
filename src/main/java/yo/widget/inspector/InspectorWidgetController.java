/*
 * Keeps one inspector app widget up to date. onUpdateViews builds RemoteViews showing location
 * name, temperature, icon, wind, pressure, humidity, dew point, sunrise and sunset, and pushes
 * them to AppWidgetManager. Orientation changes, moment model changes, widget selection change
 * events and option changes all end in updateIfNotRefreshing. The orientation listener is added in
 * the constructor and the other two in onStart; onDispose removes all three and disposes the
 * update-time helper. On Android 12 and later, when the widget options carry a size list, one
 * layout per size is built and combined.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.core.android.AndroidAssertKt;
import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.CoreConfig;
import rs.lib.AppLog;
import rs.lib.android.util.DimenUtil;
import rs.lib.android.util.PendingIntents;

import yo.app.R;
import yo.core.location.LocationInfo;
import yo.core.location.LocationInfos;
import yo.core.location.moment.MomentLabels;
import yo.core.location.moment.MomentModel;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;
import yo.host.HostApp;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.widget.utils.RemoteViewHelper;
import yo.widget.WidgetController;
import yo.widget.UpdateTimeController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetSettings;
import yo.widget.clock.RemoteViewsFactory;
import yo.widget.clock.util.ClockLayoutMetrics;
import yo.widget.clock.util.TextSizeCalculator;
import yo.widget.util.WidgetRenderer;

public class InspectorWidgetController extends WidgetController {
    private final HostApp.OrientationListener themeListener;
    private ObjectEventListener locationListener3;
    private ObjectEventListener stateListener;
    private UpdateTimeController helper;

    public InspectorWidgetController(Context context, WidgetInfo info) {
        super(context, info, "InspectorWidgetController");
        themeListener = (isLightTheme) -> onThemeChanged(isLightTheme);
        locationListener3 = (e) -> onLocationChanged((Event) e);
        stateListener = (e2) -> onInfoUpdated((Event) e2);
        helper = new UpdateTimeController(this);
        HostApp.INSTANCE.addOrientationListener(themeListener);
    }

    /**
     * Wires the root to open the weather page, lets the update-time helper fill its views, and
     * points the configuration button at InspectorWidgetConfigurationActivity. The shared static
     * request code is incremented first, so this PendingIntent gets a request code not used by an
     * earlier call; FLAG_UPDATE_CURRENT replaces the extras of a matching one.
     */
    private RemoteViews applyClickIntents(RemoteViews views) {
        PendingIntent weatherPagePendingIntent = createOpenPendingIntent();
        views.setOnClickPendingIntent(R.id.root, weatherPagePendingIntent);
        helper.populateViews(views);
        int requestCode = ++WidgetController.requestCode;
        Intent intent = createLaunchIntent(InspectorWidgetConfigurationActivity.class);
        PendingIntent pendingIntent = PendingIntents.create(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
        setRefreshButton(views);
        return views;
    }

    /**
     * Returns null when the widget's location has no LocationInfo; both callers check for that. A
     * heightPx of 0 or less skips layout selection, margins, line visibility and text fitting, and
     * uses the plain layout.
     */
    private RemoteViews buildRemoteViews(int widthPx, int heightPx) {
        int layoutId;
        boolean isDeviceTheme;
        boolean is35Visible;
        // On Android 12 and later, the width is reduced by the system corner radius before it is
        // used for text fitting.
        if (Build.VERSION.SDK_INT >= 31) {
            if (widthPx > 0) {
                widthPx -= context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
            }
        }
        int heightDp = DimenUtil.pxToDp(context, heightPx);
        boolean is5x2 = heightDp >= 145;
        RemoteViews views;
        if (heightPx > 0) {
            layoutId = R.layout.inspector_widget_layout;
            if (getSettings().boldFont) {
                layoutId = R.layout.inspector_widget_layout_bold;
            }
            // The device theme wins over bold, and bold wins over plain, in both the normal and
            // the 145 dp layout families.
            isDeviceTheme = getSettings().theme == WidgetSettings.ThemeMode.THEME_DEVICE;
            if (isDeviceTheme) {
                layoutId = R.layout.inspector_widget_layout;
            }
            if (is5x2) {
                layoutId = R.layout.inspector_widget_layout_145;
                if (getSettings().boldFont) {
                    layoutId = R.layout.inspector_widget_layout_145_bold;
                }
                if (isDeviceTheme) {
                    layoutId = R.layout.inspector_widget_layout_145_device_theme;
                }
            }
            views = new RemoteViews(context.getPackageName(), layoutId);
            if (Build.VERSION.SDK_INT >= 31) {
                if (widthPx > 0) {
                    int cornerRadius = context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
                    // Insets the container and buttons_container by half the system corner radius,
                    // then sets one margin of buttons_container to a quarter of it.
                    RemoteViewHelper.setLayoutMargin(views, R.id.container, cornerRadius / 2.0f);
                    RemoteViewHelper.setLayoutMargin(views, R.id.buttons_container, cornerRadius / 2.0f);
                    views.setViewLayoutMargin(R.id.buttons_container, 1, cornerRadius / 4.0f, 0);
                }
            }
            if (is5x2) {
                // The extra line needs more height in the tall layout. heightDp 150 selects the
                // 145 layout but hides line4, since 150 is not above 160. heightDp 130 keeps the
                // normal layout and shows line4, since 130 is above 125.
                is35Visible = heightDp > 160;
            } else {
                is35Visible = heightDp > 125;
            }
            views.setViewVisibility(R.id.line4, is35Visible ? View.VISIBLE : View.GONE);
        } else {
            layoutId = R.layout.inspector_widget_layout;
            views = new RemoteViews(context.getPackageName(), layoutId);
        }
        // The background is applied only for non-device themes; device-themed layouts keep what
        // their layout defines.
        boolean is5x2_2 = getSettings().theme == WidgetSettings.ThemeMode.THEME_DEVICE;
        if (!is5x2_2) {
            WidgetRenderer.applyBackground(views, R.id.widget_background, getSettings(), widgetState.isHomeSelected());
        }
        String locationId = widgetState.getLocation().getSourceId();
        LocationInfo info = LocationInfos.find(locationId);
        if (info == null) {
            AppLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        MomentModel momentModel = widgetState.getMomentModel();
        CurrentWeather weather = momentModel.getWeather();
        setTextAndColor(views, R.id.location_name, info.getName());
        String temperature = WeatherText.describeTemperature(weather, false, false);
        setTextAndColor(views, R.id.temperature, temperature);
        if (heightPx > 0) {
            TextSizeCalculator calculator = new TextSizeCalculator(context);
            int maxHeightPx = DimenUtil.dpToPxRounded(context, 56);
            float minTopDp = 7.5f;
            int topPx = Math.round(DimenUtil.dpToPx(context, minTopDp));
            int bottomPx = DimenUtil.dpToPxRounded(context, 2);
            float widthRatio;
            if (is5x2) {
                topPx = DimenUtil.dpToPxRounded(context, 3);
                bottomPx = DimenUtil.dpToPxRounded(context, 4);
                widthRatio = 0.4f;
            } else {
                widthRatio = 0.33333334f;
            }
            // Text width is a third of the width (0.4 for the tall layout) minus twice bottomPx,
            // floored at 0. For example, widthPx 600 with bottomPx 4 gives 200 - 8 = 192 px. Text
            // height is capped at 56 dp.
            int textWidthPx = Math.round(((float) widthPx) * widthRatio) - (bottomPx * 2);
            if (textWidthPx < 0) {
                textWidthPx = 0;
            }
            ClockLayoutMetrics metrics = calculator.measureText(textWidthPx, maxHeightPx, temperature, topPx);
            RemoteViewHelper.setTextSizePx(views, R.id.temperature, metrics.textSize);
            views.setViewPadding(R.id.temperature, 0, metrics.top, 0, metrics.bottom);
        }
        WidgetRenderer.applyIcon(views, R.id.weather_icon, getSettings().getIconSetFor(context), widgetState.getMomentModel());
        String windSpeed = WeatherText.describeWind(weather);
        CoreConfig coreConfig = CoreConfig.INSTANCE;
        setTextAndColor(views, R.id.wind_speed, windSpeed);
        String windDirectionOrVariable = WeatherText.describeWindDirectionOrVariable(weather);
        setTextAndColor(views, R.id.wind_direction, windDirectionOrVariable);
        String description = WeatherText.describeWeather(weather);
        setTextAndColor(views, R.id.description, description);
        setPressureText(views, R.id.pressure);
        String feelsLike = WeatherText.describeFeelsLike(weather);
        setTextAndColor(views, R.id.feels_like, feelsLike);
        String humidity = WeatherText.describeHumidity(weather);
        setTextAndColor(views, R.id.humidity, humidity);
        // The observation time text depends on whether the moment's clock is live.
        setTextAndColor(views, R.id.update_time, WeatherText.describeObservationTime(weather, momentModel.getClock().isLive()));
        String dewPoint = WeatherText.describeDewPoint(weather);
        setTextAndColor(views, R.id.dew_point, dewPoint);
        setTextAndColor(views, R.id.sunrise, MomentLabels.getSunriseText(momentModel));
        setTextAndColor(views, R.id.sunset, MomentLabels.getSunsetText(momentModel));

        // apply state of controls panel
        WidgetInfo widgetInfo = getSettings().getWidget(getWidgetId());
        // Controls visibility follows the stored WidgetInfo; when none is found, the layout's
        // default stays.
        if (widgetInfo != null) {
            RemoteViewHelper.setVisibleOrGone(views, R.id.buttons_container, widgetInfo.getShowControls());
        }
        WidgetRenderer.tintButtons(views, getSettings(), refreshing);

        // hide configure button if Android 12 or later is used
        RemoteViewHelper.setVisibleOrGone(views, R.id.configuration, Build.VERSION.SDK_INT < 31);

        RemoteViews remoteViews = applyClickIntents(views);
        return remoteViews;
    }

    /**
     * The theme value is ignored; any change simply redraws.
     */
    private void onThemeChanged(boolean isLightTheme) {
        updateIfNotRefreshing();
    }

    private void onLocationChanged(Event e) {
        updateIfNotRefreshing();
    }

    private void onInfoUpdated(Event e2) {
        WidgetMomentChangeEvent event = (WidgetMomentChangeEvent) e2;
        // When the event's widgetId equals this widget's current or source location id, the
        // event's moment is copied into the clock. The model is then marked changed and its
        // validation is paused. The widget is redrawn in every case.
        if (AndroidAssertKt.isEqual(widgetState.getLocation().getCurrentLocationId(), event.widgetId)
                || AndroidAssertKt.isEqual(widgetState.getLocation().getSourceId(), event.widgetId)) {
            MomentModel momentModel = widgetState.getMomentModel();
            momentModel.getClock().assign(event.moment);
            momentModel.markChanged();
            momentModel.pauseValidation();
        }

        updateIfNotRefreshing();
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        super.onOptionsChanged(options);
        updateIfNotRefreshing();
    }

    @Override
    public void onRefreshIntent(Intent intent) {
        super.onRefreshIntent(intent);
        // Returns early when the state is gone, the controller is inactive or the intent carries
        // no locationId. Otherwise it opens the app with no extra arguments.
        if (widgetState == null) {
            return;
        }
        if (!isActive()) {
            return;
        }
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }
        launchApp(null, null);
    }

    @Override
    public RemoteViews createRemoteViews() {
        boolean throwOnSevere = AppLog.throwOnSevere;
        Bundle options = loadWidgetOptions();
        WidgetOptions o = new WidgetOptions(options);
        int orientation = context.getResources().getConfiguration().orientation;
        // Orientation 1 is portrait. Before Android 12, or without a non-empty size list, a single
        // layout is built from the option sizes. Otherwise each listed dp size is converted to
        // pixels and built separately. One failed build makes the whole result null, so
        // onUpdateViews skips the update.
        boolean isPortrait = orientation == 1;
        int widthDp = isPortrait ? o.maxHeight : o.minHeight;
        int heightDp = isPortrait ? o.minWidth : o.maxWidth;
        int widthPx = DimenUtil.dpToPxRounded(context, widthDp);
        int heightPx = DimenUtil.dpToPxRounded(context, heightDp);
        List<SizeF> sizes = o.getSizes();
        boolean keySetMoreThanOne = Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty();
        if (!keySetMoreThanOne) {
            return buildRemoteViews(heightPx, widthPx);
        }
        Map<SizeF, RemoteViews> viewMapping = new HashMap<>();
        for (SizeF size : sizes) {
            int w = Math.round(DimenUtil.dpToPx(context, size.getWidth()));
            int h = Math.round(DimenUtil.dpToPx(context, size.getHeight()));
            RemoteViews baseView = buildRemoteViews(w, h);
            if (baseView == null) {
                return null;
            }
            if (getSettings().theme == WidgetSettings.ThemeMode.THEME_DEVICE) {
                // wrap into the empty layout when the device theme is used
                RemoteViews remoteViewBackground = new RemoteViews(context.getPackageName(), R.layout.empty_layout);
                remoteViewBackground.addView(R.id.empty_layout_root, baseView);
                baseView = remoteViewBackground;
            }
            viewMapping.put(size, baseView);
        }
        return RemoteViewsFactory.createRemoteViews(viewMapping);
    }

    @Override
    protected void onDispose() {
        // Mirrors onStart and the constructor. helper is nulled here, so no update-time calls may
        // follow disposal.
        helper.dispose();
        helper = null;
        widgetState.getMomentModel().changes.removeListener(locationListener3);
        HostApp host = HostApp.INSTANCE;
        host.getWidgetSelectionController().changeEvent.removeListener(stateListener);
        host.removeOrientationListener(themeListener);
    }

    @Override
    protected void onStart() {
        // Draws once before subscribing, then starts the update-time helper.
        updateIfNotRefreshing();
        widgetState.getMomentModel().changes.addListener(locationListener3);
        HostApp.INSTANCE.getWidgetSelectionController().changeEvent.addListener(stateListener);
        helper.start();
    }

    @Override
    protected void onUpdateViews() {
        RemoteViews views = createRemoteViews();
        // A null result, such as for an unknown location, means the widget is not updated this
        // time.
        if (views == null) {
            return;
        }
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
    }
}
