/*
 * Shared base for the small weather widgets, which fills a RemoteViews with location name,
 * temperature, icon, background and a tap action. Subclasses supply the view ids, the layout
 * choice and createRemoteViews. After onStart, changes to the moment model or the widget selection
 * trigger updateIfNotRefreshing. onUpdateViews then pushes the result to AppWidgetManager, and
 * onDispose detaches both listeners.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.lib.AppLog;

import yo.core.location.LocationInfo;
import yo.core.location.LocationInfos;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;
import yo.host.HostApp;
import yo.lib.widget.utils.RemoteViewHelper;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;
import yo.widget.small.util.WidgetTextSizer;
import yo.widget.util.WidgetRenderer;

public abstract class SmallWidgetController extends WidgetController {

    /**
     * These ids tell buildRemoteViews which views to fill in whichever layout the subclass picked.
     */
    protected class ViewIds {
        public int locationNameId;
        public int backgroundId;
        public int iconId;
        public int temperatureId;
    }

    /**
     * Kept as fields so that onDispose removes the exact instances that onStart added.
     */
    private ObjectEventListener widgetListener = event -> onWidgetEvent((Event) event);
    private ObjectEventListener settingsListener = event -> onSettingsEvent((Event) event);

    public SmallWidgetController(Context context, WidgetInfo widgetInfo, String debugTag) {
        super(context, widgetInfo, debugTag);
        Bundle extras = loadWidgetOptions();
        // This hook runs inside the base constructor, before any subclass field initializers have
        // run.
        applyInitialState(extras);
    }

    private void onWidgetEvent(Event e) {
        updateIfNotRefreshing();
    }

    private void onSettingsEvent(Event e) {
        updateIfNotRefreshing();
    }

    @Override
    public void onOptionsChanged(Bundle newOptions) {
        super.onOptionsChanged(newOptions);
        updateIfNotRefreshing();
    }

    @Override
    public void onRefreshIntent(Intent intent) {
        super.onRefreshIntent(intent);
        // Nothing happens without state or while inactive; a refresh that carries a locationId
        // extra opens the app.
        if (widgetState == null || !isActive()) {
            return;
        }
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }
        launchApp(null, null);
    }

    /**
     * Device theme always counts as bold, even when the bold-font setting is off.
     */
    protected boolean isBoldLayout() {
        WidgetSettings settings = getSettings();
        return settings.boldFont || settings.theme == WidgetSettings.ThemeMode.THEME_DEVICE;
    }

    protected void applyInitialState(Bundle extras) {
        // do nothing by default
    }

    protected abstract ViewIds createViewIds();

    /**
     * Despite the parameter name, callers pass a pixel width, and it becomes the temperature
     * fitting limit. The method returns null when the location cannot be resolved.
     */
    protected RemoteViews buildRemoteViews(int widthDp, int layoutId) {
        String locationId = widgetState.getLocation().getSourceId();
        LocationInfo info = LocationInfos.find(locationId);
        // A null result makes callers skip the update, so the widget keeps its previous views.
        if (info == null) {
            AppLog.logSevereTagged(getDebugTag(), "info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        CurrentWeather weather = widgetState.getMomentModel().getWeather();
        if (AppLog.logDebug) {
            AppLog.logTagged(getDebugTag(), "location name=" + info.getName());
        }

        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        ViewIds viewIds = createViewIds();
        WidgetSettings settings = getSettings();

        // The background is applied only for non-device themes.
        if (settings.theme != WidgetSettings.ThemeMode.THEME_DEVICE) {
            WidgetRenderer.applyBackground(rv, viewIds.backgroundId, getSettings(), widgetState.isHomeSelected());
        }
        rv.setTextViewText(viewIds.locationNameId, info.getName());
        applyTextColor(rv, viewIds.locationNameId);

        String temperatureText = WeatherText.describeTemperature(weather, false, false);
        rv.setTextViewText(viewIds.temperatureId, temperatureText);
        // Only the bold layouts (layout mode 1) shrink the temperature to fit the width; otherwise
        // the layout's own size stands.
        if (isBoldLayout()) {
            WidgetTextSizer sizer = new WidgetTextSizer();
            sizer.text = temperatureText;
            sizer.maxWidth = widthDp;
            sizer.fitTextSize();
            RemoteViewHelper.setTextSizeDip(rv, viewIds.temperatureId, sizer.getTextSize());
        }
        applyTextColor(rv, viewIds.temperatureId);

        String iconSet = settings.getIconSetFor(context);
        WidgetRenderer.applyIcon(rv, viewIds.iconId, iconSet, widgetState.getMomentModel());

        PendingIntent pendingIntent = createOpenPendingIntent();
        // Tapping the background view fires the open intent.
        rv.setOnClickPendingIntent(viewIds.backgroundId, pendingIntent);
        return rv;
    }

    @Override
    protected void onDispose() {
        // Detaches exactly the listeners added in onStart.
        widgetState.getMomentModel().changes.removeListener(widgetListener);
        HostApp.INSTANCE.getWidgetSelectionController().changeEvent.removeListener(settingsListener);
    }

    @Override
    protected void onStart() {
        // The widget is drawn once before listening, so it shows current data without waiting for
        // the first change.
        updateIfNotRefreshing();
        widgetState.getMomentModel().changes.addListener(widgetListener);
        HostApp.INSTANCE.getWidgetSelectionController().changeEvent.addListener(settingsListener);
    }

    @Override
    protected void onUpdateViews() {
        // With no selection controller, the update is skipped entirely.
        if (HostApp.INSTANCE.getWidgetSelectionController() == null) {
            return;
        }
        RemoteViews remoteViews = createRemoteViews();
        // A null build, such as an unknown location, leaves the widget's current views untouched.
        if (remoteViews != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(getWidgetId(), remoteViews);
        }
    }
}
