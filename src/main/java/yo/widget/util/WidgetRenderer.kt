/*
 * Styles widget RemoteViews: the background drawable with its alpha and tint, the weather icon,
 * and the configuration and refresh buttons. Each method only queues setter calls on the
 * RemoteViews it is given, so the caller must still push them to the widget. A dimmed state
 * overrides the user's background and fades the refresh button.
 */
package yo.widget.util

import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import yo.app.R
import yo.core.location.moment.MomentModel
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherIconPicker
import yo.lib.widget.WidgetIcons
import yo.lib.widget.utils.RemoteViewHelper
import yo.widget.WidgetSettings

object WidgetRenderer {
    private val weatherColorMapper: WeatherIconPicker = WeatherIconPicker()

    @JvmStatic
    fun applyBackground(remoteViews: RemoteViews, viewId: Int, widgetInfos: WidgetSettings, dimmed: Boolean) {
        // The plain colour is cleared so that only the drawable, tinted below, shows.
        remoteViews.setInt(viewId, "setBackgroundColor", Color.TRANSPARENT)
        val resId =
            if (widgetInfos.roundedCorners) R.drawable.small_widget_background else R.drawable.small_widget_square_background
        remoteViews.setImageViewResource(viewId, resId)

        var alpha = widgetInfos.backgroundAlpha
        var color = widgetInfos.backgroundColor

        if (dimmed) {
            // Dimming replaces the user's settings with a fixed blue at 80% opacity.
            alpha = 0.8f
            color = 0xff117eb1.toInt()
        }

        // Alpha from 0 to 1 is mapped to 0 to 255, so 0.8 gives 204.
        RemoteViewHelper.setImageAlpha(remoteViews, viewId, (255 * alpha).toInt())
        // The top byte is forced to ff, so the colour's own alpha is dropped and opacity comes
        // only from the image alpha.
        RemoteViewHelper.setColorFilter(remoteViews, viewId, 0xff000000.toInt() or color)
    }

    @JvmStatic
    fun applyIcon(remoteViews: RemoteViews, viewId: Int, iconSetId: String, momentModel: MomentModel) {
        val weather = momentModel.weather
        // Expired weather is hidden as if it were absent; INVISIBLE keeps the icon's space in the
        // layout.
        val hasWeather = weather.hasWeather && !weather.isExpired
        val visibility = if (hasWeather) View.VISIBLE else View.INVISIBLE
        remoteViews.setViewVisibility(viewId, visibility)

        if (visibility == View.VISIBLE) {
            val isDynamic = momentModel.hasPendingUpdates()
            val weatherColor = getWeatherColor(weather, isDynamic)
            val icons = WidgetIcons
            var iconId: Int = icons.defaultIconId
            // The icon is chosen as an offset from the default icon id.
            iconId += weatherColor
            icons.applyIcon(remoteViews, viewId, iconSetId, iconId)
        }
    }

    @JvmStatic
    fun tintButtons(remoteViews: RemoteViews, widgetInfos: WidgetSettings, dimmed: Boolean) {
        val textColor = widgetInfos.textColor

        // do not color gear and refresh icons in device theme
        if (widgetInfos.theme != WidgetSettings.ThemeMode.THEME_DEVICE) {
            RemoteViewHelper.setColorFilter(remoteViews, R.id.iv_configuration, textColor)
            RemoteViewHelper.setColorFilter(remoteViews, R.id.iv_refresh, textColor)
        }

        // 51 is about 20% of the full alpha of 255.
        val refreshAlpha = if (dimmed) 51 else 255
        RemoteViewHelper.setImageAlpha(remoteViews, R.id.iv_refresh, refreshAlpha)
    }

    fun getWeatherColor(weather: CurrentWeather, isDynamic: Boolean): Int {
        val baseColor = this.weatherColorMapper.getAdjustedIconId(weather, isDynamic)
        return if (baseColor == -1) -1 else baseColor
    }
}
