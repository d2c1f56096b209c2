/*
 * Builds a ForecastPanel on a YoStage and checks its day tiles and a tap on one of them. The stage
 * gets a FlatBuffers ui atlas written to a temporary file and a control style that gives each day
 * tile its skin and fonts. setUp registers the main looper as the main thread controller. It then
 * starts a stub server set as the HTTP proxy, registers and selects a Singapore location at GMT+8,
 * fixes today as local midnight there, and creates the moment model before the renderer and stage.
 * A forecast goes in as a weather cache record set on the selected location. The main looper is
 * idled after each step so that queued work settles before the next one. tearDown puts back the
 * units, proxy properties, prefs domain and location infos, and stops the server.
 */
package yo.lib.mp.gl.ui.forecastPanel

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.flatbuffers.FlatBufferBuilder
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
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
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.pixi.font.FontStyle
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
import yo.lib.mp.gl.ui.timeBar.TimeBar

/**
 * The forecast panel over Singapore (GMT+8) on a stage with the textures and fonts that the app's
 * skin gives its day tiles: one tile a forecast day, each showing its day's temperature, and a tap
 * on a tile moves the panel's date to that day and selects the tile.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ForecastPanelTest {
    private lateinit var server: StubServer
    private lateinit var selector: LocationSelector
    private lateinit var model: MomentModel
    private lateinit var renderer: Renderer
    /**
     * Local midnight of the current day at GMT+8, in local milliseconds. It is set in setUp.
     */
    private var today = 0L
    /**
     * The unit system id found before setUp switches to metric, put back in tearDown.
     */
    private var units = "us"

    private class Renderer : StageRenderer("forecastPanel") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false

        init {
            threadController = App.mainThreadController()
            // The stage is a YoStage, which has the textStyle and ui the test styles.
            stage = YoStage(this)
        }
    }

    /** The fonts of the app's skin and the skin and fonts that its day tile initializer gives a tile. */
    private inner class Style : ControlStyle() {
        init {
            initFonts()
            addInitializer(object : ControlStyle.ControlInitializer() {
                override fun initialize(control: UiControl) {
                    val tile = control as ForecastDayTile
                    tile.defaultSkin = TextureBitmap(renderer.stage.textStyle.getTexture("reserved"))
                    tile.smallFontStyle = smallFontStyle
                    tile.mediumFontStyle = mediumFontStyle
                }
            }, "DayTile")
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

    /**
     * Stamped with the current time. Unlike the drag tests it uses pointer type 1 and action index
     * 0.
     */
    private class Touch(action: Int, x: Float, y: Float) : TouchEvent(action, x, y, TimeUtil.now()) {
        override fun getPointerIdAt(pointerIndex: Int) = 0
        override fun getPointerXAt(pointerIndex: Int) = pointerX
        override fun getPressureAt(pointerIndex: Int) = 1f
        override fun getPointerTypeAt(pointerIndex: Int) = 1
        override val pointerCount2 = 1
        override val actionIndex2 = 0
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * formatUtc's text with a Z suffix, marking the time as UTC in the forecast JSON.
     */
    private fun iso(t: Long) = TimeUtil.formatUtc(t) + "Z"

    /**
     * Local milliseconds at GMT+8 to GMT. Local midnight maps to 16:00 GMT on the day before.
     */
    private fun gmtAt(localMs: Long) = TimeUtil.localToGmt(localMs, 8f)

    /** The ui atlas with a plain region, the lock and the frames of the weather icon set. */
    private fun uiAtlas(): UiAtlas {
        // Two plain regions, 28 icons and two sets of 4 frames: 38 regions in all.
        val names = listOf("reserved", "lock") + (0 until 28).map { "weather_icon_$it" } +
            (0 until 4).map { "weather_icons_$it" } + (0 until 4).map { "weather_icons_large_$it" }
        val b = FlatBufferBuilder()
        val records = names.mapIndexed { i, name ->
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
        // The atlas is read back from the file by path with the "FbTextureAtlas" task, which is
        // pumped below for up to ten seconds.
        val task = FbTaskFactory.createTask(PathHolder(file.absolutePath), "FbTextureAtlas")
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        // An empty texture is registered with the manager, and the atlas regions refer into it.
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
        // Any HTTP request from the code under test goes through the local stub server as proxy.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        val manager = LocationManager2()
        manager.start()
        AppBuild.locationManager = manager
        // The location's time zone of 8:00 matches the 8f offset that gmtAt and today use.
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"1880252","name":"Singapore","latitude":"1.29","longitude":"103.85","e_time_zone":"8:00"}}""")))
        selector = LocationSelector(manager, "test")
        selector.selectLocation("1880252") {}
        idle()
        // Taken after the location is selected, from the local clock at GMT+8.
        today = TimeUtil.startOfDay(TimeUtil.localNow(8f))
        model = MomentModel(selector, "test")
        idle()

        units = UnitSystems.currentSystem.id
        // Metric, so degrees() formats Celsius values the same way the panel formats them.
        UnitSystems.setCurrentSystem("metric")
        renderer = Renderer()
        val stage = renderer.stage
        // The atlas must hold "reserved", since the tile initializer reads that region from
        // textStyle.
        stage.textStyle = uiAtlas()
        stage.ui.controlStyle = Style()
    }

    @After
    fun tearDown() {
        // The model is stopped only if setUp got as far as creating it.
        if (::model.isInitialized) model.stop()
        UnitSystems.setCurrentSystem(units)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LocationInfos.reset()
        server.stop()
    }

    /** Six-hourly intervals from today's local midnight over [days] days, each day at its own temperature. */
    private fun giveForecast(days: Int, temperature: (Int) -> Int) {
        val step = 6 * TimeUtil.HOUR
        val count = days * 4
        val end = gmtAt(today + days * TimeUtil.DAY)
        val intervals = (0 until count).joinToString(",") { i ->
            val finish = if (i == count - 1) ""","finish":"${iso(end)}"""" else ""
            """{"start":"${iso(gmtAt(today + i * step))}","temperature":{"value":"${temperature(i / 4)}"},""" +
                """"sky":{"clouds":{"value":"clear"}},"wind":{"speed":{"value":"2"},"direction":{"value":"90"}}$finish}"""
        }
        val reply = JsonUtil.parse("""{"weather":{"provider":{"id":"yrno"},"updateTime":{"value":"${iso(TimeUtil.now())}"},
            "intervals":{"finish":"${iso(end)}","interval":[$intervals]}}}""") as JsonObject
        // The reply is wrapped as a cached forecast record, and its JSON is set on the selected
        // location's forecast.
        val record = WeatherCache.createRecord("gn:1880252", "forecast", "yrno", reply, null)
        selector.weatherLocation.forecast.setJson(record.writeJson())
        idle()
    }

    private fun layout(panel: ForecastPanel) {
        idle()
        // Idling before validate lets queued work settle. Idling after it runs what the layout
        // posts.
        panel.validate()
        idle()
    }

    /**
     * Walks the tree depth first and collects tiles in child order. It does not look inside a
     * tile.
     */
    private fun tiles(root: DisplayObject, out: MutableList<ForecastDayTile> = ArrayList()): List<ForecastDayTile> {
        if (root is ForecastDayTile) out.add(root)
        else if (root is DisplayObjectContainer) for (child in root.children) tiles(child, out)
        return out
    }

    /**
     * The unit system's formatted temperature followed by a degree sign.
     */
    private fun degrees(t: Float) = UnitSystems.formatAspectValue("temperature", t, false) + "\u00B0"

    private fun tap(tile: ForecastDayTile) {
        val p = Point2(tile.width / 2f, tile.height / 2f)
        // The tile's centre is converted in place from tile coordinates to stage coordinates
        // before the touch is dispatched there.
        tile.localToGlobal(p, p)
        val stage = renderer.stage
        stage.dispatchRsEvent(Touch(TouchEvent.ACTION_DOWN, p.data[0], p.data[1]), TimeUtil.now())
        stage.dispatchRsEvent(Touch(TouchEvent.ACTION_UP, p.data[0], p.data[1]), TimeUtil.now())
        idle()
    }

    @Test
    fun showsOneTileADayAndATapMovesTheDateToItsDay() {
        // Day n is 20 + n degrees, so today is 20, tomorrow 21 and the day after 22.
        giveForecast(6) { day -> 20 + day }
        val forecast = selector.weatherLocation.forecast
        val dayCount = forecast.getDayCount()
        // At least five days are required, not exactly six, so the count the forecast reports can
        // vary.
        assertTrue("days=$dayCount", dayCount >= 5)

        val panel = ForecastPanel(selector)
        panel.timeBar = TimeBar(selector, model)
        renderer.stage.addChild(panel)
        // At 400 by 60, fewer tiles fit than there are days.
        panel.setSize(400f, 60f)
        layout(panel)

        // More days than fit: one tile a forecast day, the first one today's.
        val tiles = tiles(panel)
        assertEquals(dayCount, tiles.size)
        assertEquals(today, TimeUtil.startOfDay(tiles[0].getTime().getLocalTimeMs()))
        // Tiles follow day order from today, with tile 2 two days on.
        assertEquals(today + 2 * TimeUtil.DAY, TimeUtil.startOfDay(tiles[2].getTime().getLocalTimeMs()))
        // Tomorrow's temperature at the tile's time, on the way to the next day's late in the day.
        val shown = tiles[1].getTemperatureLabel().text
        assertTrue(shown, shown == degrees(21f) || shown == degrees(22f))
        assertTrue(tiles[1].hasContent())
        // Live time: today's tile is selected.
        assertSame(tiles[0], panel.selectedTile)

        val tile = tiles[1]
        assertTrue("tile 1 is shown", tile.isVisible)
        tap(tile)

        // The tap moves the panel's date range to start at tomorrow's local midnight.
        assertEquals(today + TimeUtil.DAY, panel.getDateRange().getDayStart())
        assertSame(tile, panel.selectedTile)
        assertNotNull(panel.selectedTile)
    }
}
