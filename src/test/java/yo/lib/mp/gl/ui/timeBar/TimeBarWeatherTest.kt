/*
 * A Robolectric test that checks the time bar over Singapore against the moment model's clock and
 * forecast. It runs on the paused main looper with a stub server reached through the HTTP proxy
 * properties. setUp selects the location, then builds the moment model, then a renderer that never
 * draws; the renderer's stage gets a FlatBuffer atlas written to a temp file and a style whose
 * initializer fills the bar's skins from that atlas's plain region. The test sets hourly forecasts
 * through the forecast's JSON and sets the clock to noon tomorrow. It then checks the marker
 * position, the hour labels and the weather icon codes, and checks that they change after a new
 * forecast.
 */
package yo.lib.mp.gl.ui.timeBar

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
import rs.lib.mp.gl.display.NineSliceBitmap
import rs.lib.mp.gl.display.ThreePartBitmap
import rs.lib.mp.gl.texture.NineSliceTexture
import rs.lib.mp.gl.texture.ThreePartTexture
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.ControlStyle
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureBitmap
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
import yo.core.weather.cache.WeatherCache
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.weather.WeatherIcon

/**
 * The time bar over Singapore (GMT+8) on a stage with the textures and fonts that the app's skin
 * gives it, its time copied from the moment model's clock as the screen's time bar controller
 * does: its marker stands at the model's time, its temperature labels and weather icons show the
 * model's forecast and follow a new one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimeBarWeatherTest {
    private lateinit var server: StubServer
    private lateinit var selector: LocationSelector
    private lateinit var model: MomentModel
    private lateinit var renderer: Renderer
    private lateinit var region: PointResolver
    /**
     * Start of tomorrow in Singapore's local time, set in setUp; every forecast hour is an offset
     * from it.
     */
    private var day = 0L
    /**
     * Id of the unit system before the test, put back in tearDown.
     */
    private var units = "us"

    /**
     * The stage renderer has an empty initialize and shouldDraw returns false; its YoStage is
     * created after the main thread controller is set.
     */
    private class Renderer : StageRenderer("timeBar") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false

        init {
            threadController = App.mainThreadController()
            stage = YoStage(this)
        }
    }

    /** The fonts of the app's skin and the parts that its time bar initializer gives the bar. */
    private inner class Style : ControlStyle() {
        init {
            // Fonts are set here, before any bar exists; the initializer reads smallTimeFontStyle
            // and mediumFontStyle when it runs.
            initFonts()
            addInitializer(object : ControlStyle.ControlInitializer() {
                override fun initialize(control: UiControl) {
                    // The initializer is registered under "TimeBar" and casts every control it
                    // gets to TimeBar.
                    val bar = control as TimeBar
                    // Every skin, stripe and marker part uses the single plain "reserved" region,
                    // sliced with insets of 2 on each side.
                    val slices = NineSliceTexture(region, Rect2(2f, 2f, 2f, 2f))
                    bar.todaySkin = AlphaSkin(NineSliceBitmap(slices))
                    bar.todayBackSkin = AlphaSkin(NineSliceBitmap(slices))
                    bar.tomorrowSkin = AlphaSkin(NineSliceBitmap(slices))
                    bar.setSideMargin(40f)
                    bar.setHeight(90f)
                    bar.getDayBar().setStripe(ThreePartBitmap(ThreePartTexture(region, 2f, 2f)))
                    bar.getDayBar().setHeight(24f)
                    bar.getDayBar().fontStyle = smallTimeFontStyle
                    val marker = bar.getNowMarker()
                    marker.body = TextureBitmap(region)
                    marker.highlight = TextureBitmap(region)
                    marker.dot = TextureBitmap(region)
                    marker.halo = TextureBitmap(region)
                    bar.getHourBar().setFont(mediumFontStyle)
                    bar.getHourBar().setHeight(28f)
                }
            }, "TimeBar")
        }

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
     * Converts an hour of tomorrow to GMT. For example, 12f adds 12 * HOUR to day, and localToGmt
     * then shifts that by Singapore's +8 zone.
     */
    private fun gmtAt(localHours: Float) = TimeUtil.localToGmt(day + (localHours * TimeUtil.HOUR).toLong(), 8f)

    /** The ui atlas with a plain region and a few frames of each weather icon set. */
    private fun uiAtlas(): UiAtlas {
        // Nine records: "reserved" at index 0, then four small and four large weather icon frames.
        val names = listOf("reserved") + (0 until 4).map { "weather_icons_$it" } + (0 until 4).map { "weather_icons_large_$it" }
        val b = FlatBufferBuilder()
        val records = names.mapIndexed { i, name ->
            val v = listOf("${i * 8}", "0", "6", "6").map { b.createString(it) }
            val n = b.createString(name)
            // Seven slots are reserved, although only five are written.
            b.startTable(7)
            b.addOffset(0, v[0], 0)
            b.addOffset(1, v[1], 0)
            b.addOffset(2, n, 0)
            b.addOffset(3, v[2], 0)
            b.addOffset(4, v[3], 0)
            b.endTable()
        }
        val vector = b.createVectorOfTables(records.toIntArray())
        // The root table holds the record vector in slot 3.
        b.startTable(4)
        b.addOffset(3, vector, 0)
        b.finish(b.endTable())
        // The bytes go to a temp file because the load task reads from a path.
        val file = File.createTempFile("atlas", ".bin").also { it.writeBytes(b.sizedByteArray()) }
        val task = FbTaskFactory.createTask(PathHolder(file.absolutePath), "FbTextureAtlas")
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, running the looper each time. If the task is still
        // unfinished, checkNotNull below fails on the null root.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        // The texture is registered with id 0 on the renderer's manager, so the renderer must
        // already exist.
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
        // Port 0 lets the server take a free port. The proxy properties below send HTTP requests
        // to it, and tearDown clears them.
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
        // Runs the selection to its end before the moment model is built on it.
        idle()
        // Start of today in local +8 time plus one day, which gives tomorrow.
        day = TimeUtil.startOfDay(TimeUtil.localNow(8f)) + TimeUtil.DAY
        model = MomentModel(selector, "test")
        idle()

        units = UnitSystems.currentSystem.id
        // The units are switched to metric, so degrees() formats temperatures in the metric
        // system.
        UnitSystems.setCurrentSystem("metric")
        renderer = Renderer()
        val stage = renderer.stage
        // The atlas needs the renderer's texture manager. region is read from it before Style is
        // created, because the initializer uses region.
        stage.textStyle = uiAtlas()
        region = stage.textStyle.getTexture("reserved")
        stage.ui.controlStyle = Style()
    }

    @After
    fun tearDown() {
        // Guarded because setUp may fail before the model exists.
        if (::model.isInitialized) model.stop()
        UnitSystems.setCurrentSystem(units)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LocationInfos.reset()
        server.stop()
    }

    /** Hourly intervals over tomorrow (local): temperature and sky by the hour. */
    private fun giveForecast(temperature: (Int) -> Int, sky: (Int) -> String) {
        // Hour 23 also carries the finish at local midnight, so the 24 intervals cover all of
        // tomorrow.
        val intervals = (0 until 24).joinToString(",") { h ->
            val finish = if (h == 23) ""","finish":"${iso(gmtAt(24f))}"""" else ""
            """{"start":"${iso(gmtAt(h.toFloat()))}","temperature":{"value":"${temperature(h)}"},"sky":${sky(h)},""" +
                """"wind":{"speed":{"value":"2"},"direction":{"value":"90"}}$finish}"""
        }
        val reply = JsonUtil.parse("""{"weather":{"provider":{"id":"yrno"},"updateTime":{"value":"${iso(TimeUtil.now())}"},
            "intervals":{"finish":"${iso(gmtAt(24f))}","interval":[$intervals]}}}""") as JsonObject
        // The reply is wrapped as a cache record for the location's "gn:" id, and its JSON is set
        // on the selected location's forecast.
        val record = WeatherCache.createRecord("gn:1880252", "forecast", "yrno", reply, null)
        selector.weatherLocation.forecast.setJson(record.writeJson())
        idle()
    }

    /** The time bar as the screen builds it, its time model a copy of the model's clock. */
    private fun createTimeBar(): TimeBar {
        val bar = TimeBar(selector, model)
        // The bar's time model takes the model's clock before the bar is laid out, so the marker
        // starts at the clock's time.
        bar.getTimeModel().assign(model.clock)
        renderer.stage.addChild(bar)
        bar.setWidth(480f)
        layout(bar)
        return bar
    }

    private fun layout(bar: TimeBar) {
        // The looper is idled before and after validate, so work queued before layout and work
        // queued by it both run.
        idle()
        bar.validate()
        idle()
    }

    /**
     * Only visible hour labels count, and each of them is cast to TextField.
     */
    private fun labels(bar: TimeBar) = bar.getHourBar().children.filter { it.isVisible }.map { (it as TextField).text }

    /** The codes of the weather icons shown on the bar. */
    private fun icons(root: DisplayObject, out: MutableSet<Int> = HashSet()): Set<Int> {
        // Invisible subtrees are skipped, and a WeatherIcon's children are not searched.
        if (!root.isVisible) return out
        if (root is WeatherIcon) out.add(root.iconCode)
        else if (root is DisplayObjectContainer) for (child in root.children) icons(child, out)
        return out
    }

    /**
     * Formats with the current unit system, which setUp sets to metric, and appends a degree sign.
     */
    private fun degrees(t: Float) = UnitSystems.formatAspectValue("temperature", t, false) + "\u00B0"

    @Test
    fun showsTheModelsTimeAndForecastAndFollowsANewOne() {
        val rainy = """{"clouds":{"value":"overcast"},"precipitation":{"type":"rain","intensity":"regular"}}"""
        val clear = """{"clouds":{"value":"clear"}}"""
        // Temperatures are 20 at 4:00, 31 at 14:00 and 25 at every other hour; the sky is clear
        // before noon and rainy from noon.
        giveForecast({ h -> if (h == 4) 20 else if (h == 14) 31 else 25 }, { h -> if (h < 12) clear else rainy })
        model.clock.setGmt(gmtAt(12f))
        // The clock is notified and idled before the bar is built, so the bar copies a settled
        // time.
        model.clock.notifyChanged()
        idle()
        val bar = createTimeBar()

        // Tomorrow is shown whole (collapsed): noon stands at the middle of the track.
        assertFalse(bar.isExpanded())
        // Collapsed over one day, noon falls at 240, half the bar's width of 480, within 1.
        assertEquals(240f, bar.getNowMarker().x, 1f)
        var shown = labels(bar)
        assertTrue(shown.toString(), degrees(20f) in shown)
        assertTrue(shown.toString(), degrees(31f) in shown)
        val stage = renderer.stage as YoStage
        val forecast = selector.weatherLocation.forecast
        val morning = forecast.getIntervalAt(gmtAt(8f))!!.weatherData
        val afternoon = forecast.getIntervalAt(gmtAt(15f))!!.weatherData
        val rainCode = stage.weatherModel.getIconId(afternoon, false)
        // The rainy afternoon must give a different icon code from the clear morning; otherwise
        // the icon checks would prove nothing.
        assertTrue(rainCode != stage.weatherModel.getIconId(morning, false))
        assertTrue(icons(bar).toString(), rainCode in icons(bar))

        // A flat clear forecast at 27 degrees, which removes both the 31-degree peak and the rain.
        giveForecast({ 27 }, { clear })
        // The bar is laid out again, so it follows the new forecast without being rebuilt.
        layout(bar)
        shown = labels(bar)
        assertTrue(shown.toString(), degrees(27f) in shown)
        assertFalse(shown.toString(), degrees(31f) in shown)
        assertFalse(icons(bar).toString(), rainCode in icons(bar))
    }
}
