/*
 * Draws the mini weather widget on top of the small-widget base, which binds location, temperature
 * and icon. On API 31 and later, when the host reports sizes, it builds one view tree per size and
 * hands the map to RemoteViewsFactory. Otherwise it builds one tree for the width that the current
 * orientation implies, so it also redraws on host orientation events from construction until
 * disposal.
 */
package yo.widget.small;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.android.util.DimenUtil;

import yo.app.R;
import yo.host.HostApp;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetSettings;
import yo.widget.clock.RemoteViewsFactory;

public class MiniWidgetController extends SmallWidgetController {
    private final HostApp.OrientationListener listener;

    public MiniWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "MiniWidgetController");
        listener = this::onListenerChanged;
        // The same listener instance stored in the field is removed in onDispose.
        HostApp.INSTANCE.addOrientationListener(listener);
    }

    private void onListenerChanged(boolean isLandscape) {
        updateIfNotRefreshing();
    }

    @Override
    protected ViewIds createViewIds() {
        ViewIds viewIds = new ViewIds();
        viewIds.backgroundId = R.id.widget_background;
        viewIds.locationNameId = R.id.location_name;
        viewIds.temperatureId = R.id.temperature;
        viewIds.iconId = R.id.weather_icon;
        return viewIds;
    }
    @Override
    public RemoteViews createRemoteViews() {
        Bundle extras = loadWidgetOptions();
        WidgetOptions options = new WidgetOptions(extras);
        List<SizeF> sizes = options.getSizes();

        // A null or empty size list falls back to the single-layout branch even on new platforms.
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            Map<SizeF, RemoteViews> viewMapping = new HashMap<>();
            for (SizeF size : sizes) {
                // Reported sizes are in dp, so each width is converted to whole pixels before
                // being used as the fitting limit.
                RemoteViews v = buildRemoteViews(Math.round(DimenUtil.dpToPx(context, size.getWidth())), getLayoutId());
                // A single failed build, such as an unknown location, abandons the whole mapping,
                // so no partial set of sizes is published.
                if (v == null) return null;
                if (getSettings().theme == WidgetSettings.ThemeMode.THEME_DEVICE) {
                    RemoteViews h = new RemoteViews(context.getPackageName(), R.layout.empty_layout);
                    h.addView(R.id.empty_layout_root, v);
                    v = h;
                }
                viewMapping.put(size, v);
            }
            return RemoteViewsFactory.createRemoteViews(viewMapping);
        }
        else {
            // By Android convention minWidth is the portrait width and maxWidth the landscape
            // width.
            boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int width = DimenUtil.dpToPxRounded(context, isPortrait ? options.minWidth : options.maxWidth);
            return buildRemoteViews(width, getLayoutId());
        }
    }

    @Override
    protected void onDispose() {
        HostApp.INSTANCE.removeOrientationListener(listener);
        super.onDispose();
    }

    protected int getLayoutId() {
        // Size plays no part here, and since device theme counts as bold, a device-theme widget
        // never gets the plain layout.
        if (isBoldLayout()) {
            if (getSettings().theme == WidgetSettings.ThemeMode.THEME_DEVICE) return R.layout.mini_widget_layout_device_theme;
            return R.layout.mini_widget_layout_bold;
        }
        else return R.layout.mini_widget_layout;
    }
}
