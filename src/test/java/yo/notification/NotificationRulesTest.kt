/*
 * Checks the rules behind the notices without posting any notification: the temperature-leap
 * builder and threshold, and the weather kinds and day periods used for rain notices.
 */
package yo.notification

import android.app.Application
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.app.R
import yo.core.weather.CurrentWeather
import yo.notification.rain.ForecastSlots
import yo.notification.temperatureleap.TemperatureLeapBuilder
import yo.notification.temperatureleap.TemperatureLeapNotificationController
import yo.notification.temperatureleap.TemperatureLeapRange

/** The rules the rain and temperature-leap notices are built on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationRulesTest {
    /**
     * The builder's range takes tomorrow's temperature as its second argument and today's as its
     * fourth; the two time fields are zero.
     */
    private fun leap(tomorrow: Float, today: Float) = TemperatureLeapBuilder().apply {
        source = TemperatureLeapRange(0L, tomorrow, 0L, today)
    }.build()

    @Test
    fun leapNoticeTellsDirectionAndMarksFrostAndHeat() {
        // A drop from 8 today to -5 tomorrow is a fall below zero, so the fall icons and the frost
        // colour are expected.
        val frost = leap(-5f, 8f)
        assertEquals("Cooling expected tomorrow", frost.topText)
        assertEquals(R.drawable.ic_tem_fall, frost.temperature)
        assertEquals(R.drawable.ic_tem_fall_notification, frost.comparedTemperature)
        assertEquals(Color.parseColor("#54a0c7"), frost.timeMillis)

        val heat = leap(30f, 20f)
        assertEquals("Warming expected tomorrow", heat.topText)
        assertEquals(R.drawable.ic_tem_rise_notification, heat.comparedTemperature)
        assertEquals(Color.parseColor("#e88f5f"), heat.timeMillis)

        // A rise from 5 to 10 reaches neither frost nor heat, so it gets a third colour.
        assertEquals(Color.parseColor("#8b9faf"), leap(10f, 5f).timeMillis)
    }

    @Test
    fun leapIsNotifiedWhenTheRoundedDegreesDifferByTheThreshold() {
        // Rounding 20.4 and 14.6 gives 20 and 15, a difference of exactly 5, which meets the
        // threshold. In the next case 20 and 16 differ by only 4, and -3 to 2 is again 5.
        assertTrue(TemperatureLeapNotificationController.isSignificantLeap(20.4f, 14.6f, 5))
        assertFalse(TemperatureLeapNotificationController.isSignificantLeap(20.4f, 15.6f, 5))
        assertTrue(TemperatureLeapNotificationController.isSignificantLeap(-3.4f, 1.6f, 5))
    }

    @Test
    fun rainKindLetsThunderWinAndDayPeriodsSplitAtFiveTwelveSeventeenTwentyTwo() {
        val weather = CurrentWeather()
        // No precipitation gives -1, snow gives 2 and mixed snow and rain gives 1; once thunder is
        // set the kind is 3.
        assertEquals(-1, ForecastSlots.getWeatherKind(weather))
        weather.sky.precipitation.type = "snow"
        assertEquals(2, ForecastSlots.getWeatherKind(weather))
        weather.sky.precipitation.type = "snowAndRain"
        assertEquals(1, ForecastSlots.getWeatherKind(weather))
        weather.sky.thunder.value = true
        assertEquals(3, ForecastSlots.getWeatherKind(weather))

        val hour = 3_600_000L
        // Hour 4 still falls in period 3, which begins at 22. Hours 5 to 11 give 0, 12 to 16 give
        // 1, and 17 to 21 give 2.
        assertEquals(listOf(3, 0, 0, 1, 2, 3), listOf(4, 5, 11, 12, 17, 22).map { ForecastSlots.getDayPeriod(it * hour) })
    }
}
