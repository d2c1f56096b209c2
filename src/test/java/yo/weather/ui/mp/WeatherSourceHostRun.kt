package yo.weather.ui.mp

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.core.weather.WeatherManager
import yo.host.ui.landscape.MainScreenHostTest
import yo.ui.UiLayoutIds
import yo.ui.settings.WeatherSettingsActivity
import yo.weather.ui.mp.viewmodel.ForecastSettingsViewModel

/**
 * The forecast source, chosen from the main screen (the overflow menu's Weather, then Weather
 * forecast): the choice holds for every location and the home's next forecast comes from it (the
 * stand-in server answers for the provider the request names).
 */
class WeatherSourceHostRun : MainScreenHostTest() {
    @Test
    fun aForecastSourceChosenFromTheMainScreenIsUsedForTheNextForecast() {
        val fragment = startMainScreen()
        assertNotEquals("foreca", WeatherManager.resolveProviderId(HOME, "forecast"))

        // The overflow menu's Weather item makes this call.
        fragment.openWeatherSettings()
        val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.findViewById<android.view.View>(UiLayoutIds.captionText).performClick()
        val forecast = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val items = ViewModelProvider(forecast).get(ForecastSettingsViewModel::class.java).items
        val at = items.indexOfFirst { it.itemId == "foreca" }
        val list = forecast.findViewById<RecyclerView>(R.id.textLarge)
        list.scrollToPosition(at)
        settle { list.findViewHolderForAdapterPosition(at) != null }
        checkNotNull(list.findViewHolderForAdapterPosition(at)).itemView.performClick()
        forecast.onBackPressed()
        assertTrue(forecast.isFinishing)

        // The choice reloads the forecast; its request names the provider.
        val request = WeatherManager.createWeatherRequest(HOME, "forecast")
        settle { WeatherManager.cache.findRecord(request, false)?.resolvedProviderId() == "foreca" }
    }
}
