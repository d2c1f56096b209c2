/*
 * Draws the nano weather widget with the same flow as the mini controller, but the layout also
 * depends on height. A tall or short variant is chosen for each reported size, or for the
 * orientation-derived height on the fallback path. Host orientation events trigger a redraw while
 * the controller is live, because the fallback reads the current orientation.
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

public class NanoWidgetController extends SmallWidgetController {
    private final HostApp.OrientationListener listener;

    public NanoWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "NanoWidgetController");
        listener = this::onListenerChanged;
        // Registered for the controller's lifetime and removed in onDispose using this same
        // instance.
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

        // This path is used only on API 31 and later with at least one reported size; otherwise
        // the orientation-based branch runs.
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            Map<SizeF, RemoteViews> viewMapping = new HashMap<>();
            for (SizeF size : sizes) {
                // Width goes to pixels as the fitting limit, while height stays in dp, rounded,
                // because getLayoutId compares it against a dp threshold.
                RemoteViews v = buildRemoteViews(Math.round(DimenUtil.dpToPx(context, size.getWidth())),
                        getLayoutId(Math.round(size.getHeight())));
                // If any size fails to build, nothing is returned, so no partial mapping reaches
                // the host.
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
            boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int width = DimenUtil.dpToPxRounded(context, isPortrait ? options.minWidth : options.maxWidth);
            // Portrait uses minWidth with maxHeight, and landscape uses maxWidth with minHeight,
            // matching how Android reports the two orientations.
            return buildRemoteViews(width, getLayoutId(isPortrait ? options.maxHeight : options.minHeight));
        }
    }

    @Override
    protected void onDispose() {
        HostApp.INSTANCE.removeOrientationListener(listener);
        super.onDispose();
    }

    /**
     * Starts from the short plain layout and then overrides it step by step, so later checks win.
     * For example, 72 dp with bold font and a non-device theme gives nano_widget_layout_58_bold,
     * while 60 dp with device theme gives nano_widget_layout_device_theme.
     */
    protected int getLayoutId(int heightDp) {
        // Heights of 68 dp or more select the 58 variants, so 67 stays short and 68 switches.
        boolean is58 = heightDp >= 68;
        int layoutId = R.layout.nano_widget_layout;
        if (createViewIds() != null && is58) layoutId = R.layout.nano_widget_layout_58;

        if (isBoldLayout()) {
            layoutId = R.layout.nano_widget_layout_bold;
            if (getSettings().theme == WidgetSettings.ThemeMode.THEME_DEVICE) layoutId = R.layout.nano_widget_layout_device_theme;
            // The tall bold and device-theme variants replace the short ones chosen just above.
            if (createViewIds() != null && is58) {
                layoutId = R.layout.nano_widget_layout_58_bold;
                if (getSettings().theme == WidgetSettings.ThemeMode.THEME_DEVICE) layoutId = R.layout.nano_widget_layout_58_device_theme;
            }
        }
        return layoutId;
    }
}
