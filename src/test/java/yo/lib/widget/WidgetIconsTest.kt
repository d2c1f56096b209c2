/*
 * Drives the widget icon path end to end. CurrentWeather is filled from a sky JSON fragment,
 * WeatherIconPicker turns it into an icon index, and WidgetIcons.applyIcon writes it into
 * RemoteViews. The inflated ImageView's drawable is then checked against the expected resource for
 * each of the color, shape and colorBright sets.
 */
package yo.lib.widget

import android.app.Application
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.json.JsonUtil
import yo.app.R
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherIconPicker

/** A widget's weather icon: the index the picker gives for the weather, swapped by the chosen icon set. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetIconsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun shownIcon(iconSet: String, sky: String): Int {
        val weather = CurrentWeather()
        weather.updateFromJson(JsonUtil.parse("""{"sky":$sky}""") as JsonObject)
        val views = RemoteViews(context.packageName, R.layout.small_inspector_layout)
        val iconIndex = WeatherIconPicker().getAdjustedIconId(weather, false)
        // applyIcon gets the picker's index added to WidgetIcons.defaultIconId, not the bare
        // index.
        WidgetIcons.applyIcon(views, R.id.weather_icon, iconSet, WidgetIcons.defaultIconId + iconIndex)
        val icon = views.apply(context, FrameLayout(context)).findViewById<ImageView>(R.id.weather_icon)
        // createdFromResId is the resource the drawable was loaded from, so the check compares
        // resource ids, not pixels.
        return shadowOf(icon.drawable).createdFromResId
    }

    @Test
    fun theWeatherPicksItsIconAndEachSetSwapsItsOwn() {
        val fog = """{"mist":{"value":"fog"}}"""
        val thunder = """{"thunder":{"value":"true"}}"""
        val snowAndRain = """{"precipitation":{"type":"snowAndRain"}}"""
        assertEquals(R.drawable.weather_icon_fog, shownIcon("color", fog))
        assertEquals(R.drawable.weather_icon_thunderstorm, shownIcon("color", thunder))
        // snow and rain is the last of the set, two codes past the end of the picker's list
        assertEquals(R.drawable.weather_icon_mixed, shownIcon("color", snowAndRain))
        // The sets swap only some icons: shape keeps the color fog icon, and colorBright keeps the
        // color mixed icon while swapping fog and thunder.
        assertEquals(R.drawable.weather_icon_shape_mixed, shownIcon("shape", snowAndRain))
        assertEquals(R.drawable.weather_icon_fog, shownIcon("shape", fog))
        assertEquals(R.drawable.weather_icon_bright_mist, shownIcon("colorBright", fog))
        assertEquals(R.drawable.weather_icon_bright_thunderstorm, shownIcon("colorBright", thunder))
        assertEquals(R.drawable.weather_icon_mixed, shownIcon("colorBright", snowAndRain))
    }
}
