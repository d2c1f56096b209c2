/*
 * Builds a PhoneInspector on a moment model for Singapore at GMT+8 and checks the strings its
 * visible text fields show. setUp registers the main looper as the main thread controller and
 * starts a stub server as the HTTP proxy. It then selects the location, sets day to tomorrow's
 * local midnight, creates the model, selects metric units, and styles the stage. Each giveForecast
 * call replaces the forecast with 24 hourly intervals and sets the model clock to noon of that
 * day. Expected texts are built with the same WeatherText and UnitSystems formatters the inspector
 * is checked against, so no format is written into the test.
 */
package yo.lib.mp.gl.ui.inspector

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.flatbuffers.FlatBufferBuilder
import java.io.File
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import rs.core.App
import rs.core.Platform
import rs.core.json.JsonUtil
import rs.core.system.PathHolder
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.core.time.TimeUtil
import rs.core.unit.UnitSystems
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbTaskFactory
import rs.lib.mp.gl.ui.ControlStyle
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import stubs.server.StubServer
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.location.LocationSelector
import yo.core.location.moment.MomentModel
import yo.core.options.PrefsStore
import yo.core.weather.WeatherText
import yo.core.weather.cache.WeatherCache
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.inspector.phone.PhoneInspector

/**
 * The phone inspector built on a moment model over Singapore whose weather comes from a forecast,
 * on a stage with the style that gives the inspector its fonts: its lines show the model's
 * temperature and wind, and follow a weather change. The metric system is selected as the units
 * setting does, so the model's Celsius shows as given.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InspectorWeatherTest {
    private lateinit var server: StubServer
    private lateinit var selector: LocationSelector
    private lateinit var model: MomentModel
    private lateinit var renderer: Renderer
    /**
     * Tomorrow's local midnight at GMT+8, in local milliseconds. It is set in setUp.
     */
    private var day = 0L
    /**
     * The unit system id found before setUp switches to metric, put back in tearDown.
     */
    private var units = "us"

    private class Renderer : StageRenderer("inspector") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false

        init {
            threadController = App.mainThreadController()
            stage = YoStage(this)
        }
    }

    /** The fonts of the app's skin and its phone inspector initializer. */
    private class Style : ControlStyle() {
        init {
            initFonts()
            addInitializer(object : ControlStyle.ControlInitializer() {
                override fun initialize(control: UiControl) {
                    val inspector = control as PhoneInspector
                    inspector.setFontStyle(smallFontStyle)
                    inspector.setSmallFontStyle(smallFontStyle)
                    inspector.setHugeFontStyle(hugeFontStyle)
                    inspector.setWindFontStyle(largeFontStyle)
                    inspector.setTextColor(0xffffff)
                }
            }, "PhoneInspector")
        }

        /**
         * Fixed families and sizes, so text layout does not depend on the app's skin files.
         */
        override fun initFonts() {
            smallFontStyle = FontStyle("sans-serif", 14)
            mediumFontStyle = FontStyle("sans-serif", 18)
            largeFontStyle = FontStyle("sans-serif", 24)
            ampmFontStyle = FontStyle("sans-serif", 12)
            smallTimeFontStyle = FontStyle("sans-serif", 12)
            hugeFontStyle = FontStyle("sans-serif", 40)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun iso(t: Long) = TimeUtil.formatUtc(t) + "Z"

    /**
     * Hours into the day at GMT+8 to GMT. For 12f that is day + 12 h local, which is 04:00 GMT on
     * the same date.
     */
    private fun gmtAt(localHours: Float) = TimeUtil.localToGmt(day + (localHours * TimeUtil.HOUR).toLong(), 8f)

    /** The ui atlas with the regions that the font and the inspector's icons read. */
    private fun uiAtlas(): UiAtlas {
        val b = FlatBufferBuilder()
        // Five 6 by 6 regions at x = i * 8. Their numbers are built as strings before startTable,
        // because FlatBuffers allows no object to be built while a table is open.
        val records = listOf("reserved", "arrow1", "sunrise", "sunset", "antenna").mapIndexed { i, name ->
            val v = listOf("${i * 8}", "0", "6", "6").map { b.createString(it) }
            val n = b.createString(name)
            b.startTable(7)
            b.addOffset(0, v[0], 0)
            b.addOffset(1, v[1], 0)
            b.addOffset(2, n, 0)
            b.addOffset(3, v[2], 0)
            b.addOffset(4, v[3], 0)
            b.endTable()
        }
        // The vector of regions goes into slot 3 of the root table, and finish marks that table as
        // the buffer's root.
        val vector = b.createVectorOfTables(records.toIntArray())
        b.startTable(4)
        b.addOffset(3, vector, 0)
        b.finish(b.endTable())
        val file = File.createTempFile("atlas", ".bin").also { it.writeBytes(b.sizedByteArray()) }
        val task = FbTaskFactory.createTask(PathHolder(file.absolutePath), "FbTextureAtlas")
        task.start()
        // The atlas task is pumped until it finishes, for up to ten seconds. The checkNotNull
        // below fails if it did not.
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.register(texture)
        return UiAtlas(texture, checkNotNull(task.nativeRoot) as FbAtlas, 0)
    }

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        // Any HTTP request from the code under test goes through the local stub server as proxy.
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
        // Tomorrow, so the whole forecast day lies ahead of the current time.
        day = TimeUtil.startOfDay(TimeUtil.localNow(8f)) + TimeUtil.DAY
        model = MomentModel(selector, "test")
        idle()

        units = UnitSystems.currentSystem.id
        // Metric, so the model's Celsius values show without conversion.
        UnitSystems.setCurrentSystem("metric")
        renderer = Renderer()
        val stage = renderer.stage
        stage.ui.controlStyle = Style()
        stage.textStyle = uiAtlas()
    }

    @After
    fun tearDown() {
        if (::model.isInitialized) model.stop()
        UnitSystems.setCurrentSystem(units)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LocationInfos.reset()
        server.stop()
    }

    /** Hourly intervals over tomorrow (local) at the given temperature and wind. */
    private fun giveForecast(temperature: Int, windSpeed: Int, windDirection: Int?) {
        // A null direction leaves the direction key out entirely, which the calm test uses for a
        // variable wind.
        val direction = if (windDirection != null) ""","direction":{"value":"$windDirection"}""" else ""
        val intervals = (0 until 24).joinToString(",") { h ->
            val finish = if (h == 23) ""","finish":"${iso(gmtAt(24f))}"""" else ""
            """{"start":"${iso(gmtAt(h.toFloat()))}","temperature":{"value":"$temperature"},"sky":{"clouds":{"value":"clear"}},""" +
                """"wind":{"speed":{"value":"$windSpeed"}$direction}$finish}"""
        }
        val reply = JsonUtil.parse("""{"weather":{"provider":{"id":"yrno"},"updateTime":{"value":"${iso(TimeUtil.now())}"},
            "intervals":{"finish":"${iso(gmtAt(24f))}","interval":[$intervals]}}}""") as JsonObject
        val record = WeatherCache.createRecord("gn:1880252", "forecast", "yrno", reply, null)
        selector.weatherLocation.forecast.setJson(record.writeJson())
        idle()
        // Setting the clock to local noon and notifying makes the model read its weather from the
        // new forecast.
        model.clock.setGmt(gmtAt(12f))
        model.clock.notifyChanged()
        idle()
    }

    private fun texts(root: DisplayObject, out: MutableList<String> = ArrayList()): List<String> {
        // A hidden node is skipped along with its whole subtree, so hidden labels never count as
        // shown.
        if (!root.isVisible) return out
        if (root is TextField) out.add(root.text)
        if (root is DisplayObjectContainer) for (child in root.children) texts(child, out)
        return out
    }

    @Test
    fun showsTheWeatherOfTheModelAndFollowsItsChange() {
        giveForecast(25, 4, 90)
        val inspector = PhoneInspector(model)
        renderer.stage.addChild(inspector)
        inspector.setSize(480f, Float.NaN)
        inspector.validate()
        idle()
        // The model itself must hold 25 before the inspector's text is checked against it.
        assertEquals(25f, model.weather.temperature.value, 0f)
        var shown = texts(inspector)
        assertTrue(shown.toString(), WeatherText.formatTemperature(25f, true, false) in shown)
        assertTrue(shown.toString(), UnitSystems.formatValue("wind_speed", 4f, false) in shown)
        assertTrue(shown.toString(), WeatherText.compassDirection(90f, true, false) in shown)

        giveForecast(31, 7, 180)
        // giveForecast already idled after the change, so validate alone refreshes the texts.
        inspector.validate()
        shown = texts(inspector)
        assertTrue(shown.toString(), WeatherText.formatTemperature(31f, true, false) in shown)
        // The old temperature must be gone, not just joined by the new one.
        assertTrue(shown.toString(), WeatherText.formatTemperature(25f, true, false) !in shown)
        assertTrue(shown.toString(), UnitSystems.formatValue("wind_speed", 7f, false) in shown)
        assertTrue(shown.toString(), WeatherText.compassDirection(180f, true, false) in shown)
    }

    @Test
    fun anInspectorDisabledBeforeItIsOnAStageStaysDisabledOnceAdded() {
        val inspector = PhoneInspector(model)
        inspector.isEnabled = false
        renderer.stage.addChild(inspector)
        // The inspector was disabled before it joined the stage, and it stays disabled in the
        // world once added.
        assertFalse(inspector.isWorldEnabled)
    }

    @Test
    fun showsTheSpeedOfAVariableWindAfterACalm() {
        // A calm first, speed 0, so the later wind changes from calm to variable.
        giveForecast(25, 0, 90)
        val inspector = PhoneInspector(model)
        renderer.stage.addChild(inspector)
        inspector.setSize(480f, Float.NaN)
        inspector.validate()
        idle()

        giveForecast(25, 7, null)
        inspector.validate()
        // The direction key was left out, so the model's wind direction is unset.
        assertTrue(model.weather.wind.direction.isUnset())
        val shown = texts(inspector)
        val speed = UnitSystems.formatValue("wind_speed", 7f, false)
        // Some text starts with the speed followed by a space, so the speed shows even with no
        // direction given.
        assertTrue(shown.toString(), shown.any { it.startsWith("$speed ") })
    }
}
