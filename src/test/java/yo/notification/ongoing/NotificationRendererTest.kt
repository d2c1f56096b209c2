/*
 * Renders the ongoing notification's RemoteViews for Singapore, with HTTP going to a local stub
 * server, and checks the inflated views. Setup points the HTTP proxy at the stub server, starts a
 * location manager and selects the location. It then fixes the day as local midnight starting
 * tomorrow and switches units to metric; teardown undoes each step. giveForecast writes a 48-hour
 * forecast record straight into the selector's weather, render builds the renderer at local noon
 * of that day and inflates its views, and texts collects the visible strings for one view id
 * across a row's cells.
 */
package yo.notification.ongoing

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import rs.core.locale.LocalizedStrings
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.core.time.Moment
import rs.core.time.TimeUtil
import rs.core.unit.UnitSystems
import stubs.server.StubServer
import yo.app.R
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.location.LocationSelector
import yo.core.options.PrefsStore
import yo.core.weather.cache.WeatherCache

/**
 * The big ongoing notification over Singapore (GMT+8) for tomorrow, styled as the notification
 * styles it: its day cells and hourly time bar filled from the location's forecast, and a free
 * licence showing the purchase offer in place of the hours.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class NotificationRendererTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var selector: LocationSelector
    /**
     * Local midnight at the start of tomorrow in GMT+8, as a timestamp; the forecast intervals and
     * the rendered moment are counted from it.
     */
    private var day = 0L
    /**
     * The unit system in use before the test, put back at teardown.
     */
    private var units = "us"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Appends Z to formatUtc's result, giving the form of time the forecast JSON is written with.
     */
    private fun iso(t: Long) = TimeUtil.formatUtc(t) + "Z"

    /**
     * Converts hours after day, in local time, to GMT with the +8 offset. For example, 12 gives
     * local noon tomorrow, which is 04:00 GMT that day.
     */
    private fun gmtAt(localHours: Float) = TimeUtil.localToGmt(day + (localHours * TimeUtil.HOUR).toLong(), 8f)

    @Before
    fun setUp() {
        Platform.attachContext(context)
        // The main looper is registered as the main thread controller before the location manager
        // is started.
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        // The server starts on port 0, and the port it reports is used for the proxy properties,
        // so HTTP requests go to it.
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
        // Computed after the location is selected and the looper has run: the start of the local
        // day plus one day.
        day = TimeUtil.startOfDay(TimeUtil.localNow(8f)) + TimeUtil.DAY
        units = UnitSystems.currentSystem.id
        UnitSystems.setCurrentSystem("metric")
    }

    @After
    fun tearDown() {
        // The selector's weather stops listening, and the location leaves every manager's pending writes.
        selector.dispose()
        idle()
        // Removal uses the gn: form of the id, the same form the weather record below is created
        // with.
        LocationInfos.remove("gn:1880252")
        UnitSystems.setCurrentSystem(units)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        server.stop()
    }

    /** Hourly intervals over tomorrow (25 degrees) and the day after (31 degrees), local. */
    private fun giveForecast() {
        // 48 hourly intervals from local midnight: hours 0 to 23 at 25 degrees and 24 to 47 at 31.
        // Only the last interval carries a finish, at hour 48, which is also the finish of the
        // whole list.
        val intervals = (0 until 48).joinToString(",") { h ->
            val finish = if (h == 47) ""","finish":"${iso(gmtAt(48f))}"""" else ""
            """{"start":"${iso(gmtAt(h.toFloat()))}","temperature":{"value":"${if (h < 24) 25 else 31}"},""" +
                """"sky":{"clouds":{"value":"clear"}}$finish}"""
        }
        val reply = JsonUtil.parse("""{"weather":{"provider":{"id":"yrno"},"updateTime":{"value":"${iso(TimeUtil.now())}"},
            "intervals":{"finish":"${iso(gmtAt(48f))}","interval":[$intervals]}}}""") as JsonObject
        // The reply is wrapped in a cache record, and its JSON is set on the selector's forecast;
        // the looper then runs so the change is handled before rendering.
        val record = WeatherCache.createRecord("gn:1880252", "forecast", "yrno", reply, null)
        selector.weatherLocation.forecast.setJson(record.writeJson())
        idle()
    }

    /** The style OngoingNotification gives its renderer. */
    private fun style() = WidgetStyle().apply {
        iconSize = R.layout.forecast_notification_time_cell
        rowHeight = R.layout.forecast_live_day_cell_layout
        textSize = R.layout.forecast_day_cell_layout
        cellHeight = R.layout.forecast_notification_layout
        transparentBackground = false
        fontName = "color"
        highlightColor = 0xff658aa4.toInt()
    }

    private fun render(free: Boolean): View {
        val intent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // The moment is local noon of the forecast's first day, so the second day cell falls on
        // the 31-degree day.
        val renderer = NotificationRenderer(context, selector, Moment(gmtAt(12f), 8f), style(),
            { _, _, _, _ -> intent }, { _, _, _, _ -> intent })
        renderer.setFreeLicense(free)
        renderer.setWidth(600)
        renderer.setColumnCount(8)
        // Both pending-intent factories return the same intent, and the RemoteViews are inflated
        // into a FrameLayout so real views can be read.
        return renderer.createRemoteViews().apply(context, FrameLayout(context))
    }

    private fun texts(group: ViewGroup, id: Int) = (0 until group.childCount)
        .mapNotNull { group.getChildAt(it).findViewById<TextView>(id) }
        .filter { it.visibility == View.VISIBLE }
        .map { it.text.toString() }

    @Test
    fun fillsTheDaysAndHoursFromTheForecastAndOffersTheHoursToAFreeLicence() {
        giveForecast()
        val paid = render(false)
        val days = paid.findViewById<ViewGroup>(R.id.forecast_row1)
        assertTrue(days.childCount >= 2)
        // the day after the moment's day, at 15:00
        assertEquals(UnitSystems.formatAspect("temperature", 31f, false), texts(days, R.id.day_temperature)[1])
        // With a paid licence the offer is gone entirely and the hour bar is shown.
        assertEquals(View.GONE, paid.findViewById<View>(R.id.offer).visibility)
        val hours = paid.findViewById<ViewGroup>(R.id.timeBar_row)
        assertEquals(View.VISIBLE, hours.visibility)
        val shown = texts(hours, R.id.t)
        // the last hour stands at 23:59, on the way to the next day's 31 degrees
        assertTrue(shown.toString(), shown.size > 2 && shown.dropLast(1).all { it.startsWith(UnitSystems.formatAspect("temperature", 25f, false)) })

        val free = render(true)
        assertEquals(View.VISIBLE, free.findViewById<View>(R.id.offer).visibility)
        assertEquals(LocalizedStrings.translate("Available in Full Version"), free.findViewById<TextView>(R.id.text).text.toString())
        // A free licence keeps the hour bar's space but hides it, and none of its hour texts is
        // visible.
        assertEquals(View.INVISIBLE, free.findViewById<View>(R.id.timeBar_row).visibility)
        assertTrue(texts(free.findViewById(R.id.timeBar_row), R.id.t).isEmpty())
    }
}
