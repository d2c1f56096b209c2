/*
 * Holds the values InspectorViewFactory fills in and turns them into RemoteViews for the small
 * inspector layout.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.lib.widget.WidgetIcons;
import yo.lib.widget.utils.RemoteViewHelper;
import yo.widget.forecast.view.BaseWidgetView;

public class SmallInspectorView extends BaseWidgetView {
    public boolean deviceTheme;
    public PendingIntent clickIntent;
    public String temperatureText;
    public String iconName;
    public boolean weatherIconVisible;
    public int iconTint;
    public String topText;
    public String bottomText;

    public SmallInspectorView() {
        setLayoutId(R.layout.small_inspector_layout);
    }

    /**
     * A null text keeps whatever the layout already holds. Colors are forced opaque, so 0x336699
     * becomes 0xFF336699.
     */
    private void bindText(RemoteViews views, int id, String text) {
        if (text != null) {
            views.setTextViewText(id, text);
        }
        if (!deviceTheme) {
            // do not apply color to view if the device theme is used
            views.setTextColor(id, 0xFF000000 | textColor);
        }
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        // Outside the device theme, the background color is cleared to transparent and the view
        // shows the chosen drawable tinted with the opaque backgroundColor. Its alpha is scaled to
        // 0-255, so 0.5 gives 127.
        if (!deviceTheme) {
            views.setInt(R.id.widget_background, "setBackgroundColor", 0x00000000);
            views.setImageViewResource(R.id.widget_background, imageRes);
            RemoteViewHelper.setImageAlpha(views, R.id.widget_background, (int) (alpha * 0xff));
            RemoteViewHelper.setColorFilter(views, R.id.widget_background, 0xFF000000 | backgroundColor);
        }
        // INVISIBLE, not GONE, so the icon still takes its space in the layout.
        views.setViewVisibility(R.id.weather_icon, weatherIconVisible ? View.VISIBLE : View.INVISIBLE);
        if (weatherIconVisible) {
            WidgetIcons.INSTANCE.applyIcon(views, R.id.weather_icon, iconName, iconTint);
        }
        bindText(views, R.id.temperature, temperatureText);
        bindText(views, R.id.top, topText);
        bindText(views, R.id.bottom, bottomText);
        // clickIntent is null unless the factory was pinned.
        views.setOnClickPendingIntent(R.id.root, clickIntent);
        return views;
    }
}
