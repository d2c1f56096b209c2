package yo.core.location.moment

import android.app.Application
import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.json.JsonUtil
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.core.time.TimeUtil
import stubs.server.StubServer
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.location.LocationSelector
import yo.core.options.PrefsStore
import yo.core.weather.cache.WeatherCache
import yo.lib.mp.model.moment.MomentController

/**
 * The moment model of a location (Singapore, GMT+8) driven through tomorrow by its clock: the sun
 * over the place at the clock's time, the day's sunrise and sunset, the weather of the moment
 * taken from the forecast interval that holds it, and the day's temperature range.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MomentModelTest {
    private lateinit var server: StubServer
    private lateinit var selector: LocationSelector
    private lateinit var model: MomentModel
    /** Tomorrow's local midnight in Singapore, as a local time. */
    private var day = 0L

    private fun iso(t: Long) = TimeUtil.formatUtc(t) + "Z"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun gmtAt(localHours: Float) = TimeUtil.localToGmt(day + (localHours * TimeUtil.HOUR).toLong(), 8f)

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // A fresh main-thread controller: the looper's queue is dropped between tests.
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        // Any weather load the selection starts goes to the local stand-in.
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        val manager = LocationManager2()
        manager.start()
        AppBuild.locationManager = manager
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"1880252","name":"Singapore","latitude":"1.29","longitude":"103.85","e_time_zone":"8:00"}}""")))
        selector = LocationSelector(manager, "test")
        selector.selectLocation("1880252") {}
        idle()
        day = TimeUtil.startOfDay(TimeUtil.localNow(8f)) + TimeUtil.DAY
        model = MomentModel(selector, "test")
        idle()
    }

    @After
    fun tearDown() {
        if (::model.isInitialized) model.stop()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LocationInfos.reset()
        server.stop()
    }

    /**
     * Hourly intervals over tomorrow (local), the temperature of each is its local hour; clouds
     * gives an hour's clouds.
     */
    private fun giveForecast(clouds: (Int) -> String = { "clear" }) {
        val intervals = (0 until 24).joinToString(",") { h ->
            val finish = if (h == 23) ""","finish":"${iso(gmtAt(24f))}"""" else ""
            """{"start":"${iso(gmtAt(h.toFloat()))}","temperature":{"value":"$h"},"sky":{"clouds":{"value":"${clouds(h)}"}}$finish}"""
        }
        val reply = JsonUtil.parse("""{"weather":{"provider":{"id":"yrno"},"updateTime":{"value":"${iso(TimeUtil.now())}"},
            "intervals":{"finish":"${iso(gmtAt(24f))}","interval":[$intervals]}}}""") as JsonObject
        val record = WeatherCache.createRecord("gn:1880252", "forecast", "yrno", reply, null)
        selector.weatherLocation.forecast.setJson(record.writeJson())
    }

    private fun setTime(localHours: Float) {
        model.clock.setGmt(gmtAt(localHours))
        model.clock.notifyChanged()
        idle()
    }

    @Test
    fun theSunRisesAndSetsWithTheClockOverThePlace() {
        setTime(3f)
        val night = model.weatherMoment.sunMoonState.sunPosition.elevation
        assertTrue("$night", night < -30)
        assertFalse(model.weatherMoment.isDaytime)
        assertEquals(1f, model.light.darkness.value)

        setTime(13f)
        val noon = model.weatherMoment.sunMoonState.sunPosition
        assertTrue("$noon", noon.elevation > 50)
        assertTrue(model.weatherMoment.isDaytime)
        assertEquals(0f, model.light.darkness.value)

        setTime(22f)
        assertTrue(model.weatherMoment.sunMoonState.sunPosition.elevation < -20)
        assertFalse(model.weatherMoment.isDaytime)
        assertFalse(model.moment.isPolarDay())

        // Near the equator the sun rises about 07:00 and sets about 19:10 local, on the clock's day.
        val riseSet = model.moment.getSunRiseSet()
        assertEquals(day, TimeUtil.startOfDay(riseSet.riseTime()))
        assertEquals(7.0f, TimeUtil.getHours(riseSet.riseTime()), 0.5f)
        assertEquals(19.1f, TimeUtil.getHours(riseSet.setTime()), 0.5f)
    }

    @Test
    fun theWeatherOfTheMomentComesFromTheForecastIntervalThatHoldsIt() {
        giveForecast()
        setTime(9.5f)
        // Half way through the 09:00 interval, blended towards the 10:00 one.
        assertEquals(9.5f, model.weather.temperature.value, 0.01f)

        setTime(15f)
        assertEquals(15f, model.weather.temperature.value, 0.01f)

        // The day's range spans its forecast from local midnight to 23:59, with local times.
        val range = checkNotNull(model.moment.getTemperatureRange())
        assertEquals(0f, checkNotNull(range.min).number, 0.01f)
        assertEquals(day, checkNotNull(range.min).time)
        assertEquals(23f, checkNotNull(range.max).number, 0.01f)
    }

    @Test
    fun theOvercastThinsOutInTheLastMinutesBeforeLighterClouds() {
        giveForecast { h -> if (h < 10) "overcast" else "partlyCloudy" }
        setTime(9.2f)
        val sky = model.weather.sky
        assertEquals(1f, sky.getCoverage(), 0.001f)
        assertFalse(sky.cloudsArea.isProvided())

        // The last 40 minutes of the interval move toward the next one: at 09:30 a quarter of it.
        setTime(9.5f)
        assertEquals("overcast", sky.clouds.value)
        assertEquals("partlyCloudy", sky.cloudsArea.value)
        assertEquals(0.75f, sky.getCoverage(), 0.001f)

        setTime(10.5f)
        assertEquals(0f, sky.getCoverage(), 0.001f)
        assertFalse(sky.cloudsArea.isProvided())
    }

    @Test
    fun theControllerTakesTheClockToAMomentAndBackToLive() {
        val controller = MomentController(model.clock)
        val moment = rs.core.time.Moment(gmtAt(13f), 8f)
        controller.setInstantMoment(moment)
        idle()
        assertFalse(model.clock.isLive())
        assertEquals(gmtAt(13f), model.clock.getGmt())
        assertTrue(model.weatherMoment.isDaytime)

        // On the app thread the clock goes live at once.
        controller.goLive()
        assertFalse(controller.isLiveTransitionPending())
        assertTrue(model.clock.isLive())
        controller.dispose()
    }

    @Test
    fun aClearedSelectionOfThePlaceCanBeMadeAgain() {
        selector.clearSelection()
        idle()
        selector.selectLocation("1880252") {}
        idle()
        // Selected again, the place is the selector's current location with its info.
        assertEquals("1880252", selector.getCurrentLocationId())
        assertEquals("Singapore", selector.getCurrentInfo()?.name)
    }
}
