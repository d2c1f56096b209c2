/*
 * Exercises a sky landscape against weather and time. setUp makes the main looper the main thread
 * controller and points HTTP at a local stub server through proxy properties. It then selects
 * Singapore, builds a moment model for it, builds a renderer that never draws, seeds the scene
 * controller's texture tasks with in-memory textures and attaches the landscape at 480x800. Most
 * tests feed a 24-hour forecast for tomorrow through giveForecast, move the model's clock with
 * setTime, and inspect the scene graph or the context's sky, fog and wind; others open landscapes
 * by id or from a temporary photo folder, or drive the wind model and ocean sound. Because the
 * looper is paused, each change is followed by idle() so queued work runs before the assertions.
 */
package yo.lib.mp.gl.landscape

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import rs.core.file.DirectoryPath
import rs.core.json.JsonUtil
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.core.time.TimeUtil
import rs.lib.android.sound.AudioSoundManager
import rs.lib.mp.color.ColorMath
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbResource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureAtlasLoadTask
import java.time.Duration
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
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.cover.RainBox
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.landscape.core.LandscapeFactory
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.gl.landscape.cover.SnowBox
import yo.lib.mp.gl.landscape.nativeland.sky.SkyLandscape
import yo.lib.mp.gl.landscape.parts.TintedPart
import yo.lib.mp.gl.landscape.parts.water.real.OceanSound
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.mp.gl.landscape.photo.PhotoLandscape
import yo.lib.mp.gl.landscape.photo.PhotoLandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The sky landscape defined on a landscape context over Singapore (GMT+8), on a stage whose
 * renderer draws nothing, driven by the moment model's clock through tomorrow's forecast: the
 * scene graph that the landscape builds follows the sun, the clouds, the rain and snow and the wind,
 * and so does the drifting wind its parts sway by.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LandscapeSceneTest {
    /**
     * Started fresh per test on a free port and stopped in tearDown.
     */
    private lateinit var server: StubServer
    private lateinit var selector: LocationSelector
    private lateinit var model: MomentModel
    private lateinit var renderer: Renderer
    private lateinit var context: LandscapeContext
    private lateinit var landscape: SkyLandscape
    /**
     * Local midnight at the start of tomorrow, set in setUp; gmtAt offsets from it so forecast
     * times and clock times line up.
     */
    private var day = 0L

    /**
     * A stage renderer that does no GL work: initialize is empty and shouldDraw is false, so the
     * stage and its textures exist but nothing is drawn.
     */
    private class Renderer : StageRenderer("landscape") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false

        init {
            // The controller is set before the stage is built, so the stage and its loaders post
            // to the main looper's controller.
            threadController = App.mainThreadController()
            stage = YoStage(this)
        }
    }

    /**
     * Runs everything queued on the paused main looper up to the current shadow time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The appended Z marks the formatted time as UTC in the forecast JSON.
     */
    private fun iso(t: Long) = TimeUtil.formatUtc(t) + "Z"

    /**
     * Turns a local hour of tomorrow into GMT at the +8 offset; the fractional hour is multiplied
     * by HOUR and truncated to a Long before the shift, so 13f gives day plus 13 hours, moved back
     * by the zone.
     */
    private fun gmtAt(localHours: Float) = TimeUtil.localToGmt(day + (localHours * TimeUtil.HOUR).toLong(), 8f)

    /** A texture as the loaders leave it: registered with the renderer's texture manager. */
    private fun texture() = MpTexture(renderer.textureManager, 4, 4, 4, ByteArray(64), 0)
        .also { renderer.textureManager.register(it) }

    /** The sky atlas as the sky's children read it, each region a 2x2 corner of the texture. */
    private fun giveSkyAtlas(task: TextureAtlasLoadTask) {
        // The region names the sky's children look up: fixed names plus numbered sets, with moon
        // phases formatted as two digits from 00 to 15 and lightning from 01 to 07.
        val names = listOf("a1", "b", "c", "c2", "j", "moon_back", "crown", "glow", "plane1", "plane_red_light",
            "plane_trace_1") + (0 until 5).map { "cloud_$it" } + (0 until 5).map { "figures_$it" } +
            (0 until 16).map { "moon_phase_%02d".format(it) } + (1..7).map { "lightening_%02d".format(it) }
        // The object passed to FbAtlas is a bare Any, as this anonymous subclass answers every
        // read itself; each region returns the same fixed strings and only its name varies by
        // index.
        val atlas = object : FbAtlas(Any()) {
            override val subTextureCount = names.size
            override fun getSubTexture(index: Int): FbResource = object : FbResource {
                override fun name() = names[index]
                override fun width() = "2"
                override fun getUrl() = "2"
                override fun getPath() = "0"
                override fun getHash() = "0"
                override fun getFormat() = ""
                override fun getSize() = ""
            }
        }
        // The atlas file is not in the repository: the task is given the atlas it would build.
        TextureAtlasLoadTask::class.java.getDeclaredField("atlasTexture").apply { isAccessible = true }
            .set(task, TextFormat(texture(), atlas, 1))
    }

    @Before
    fun setUp() {
        // Same thread wiring as the stage loaders need: the main looper's handler is registered
        // for the main thread and made the main controller.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        // Port 0 lets the stub server pick a free port, which is read back for the proxy setting.
        server = StubServer.start(0)
        // Routing plain HTTP through the stub server's port keeps location and weather requests
        // local; tearDown clears both properties.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        // tearDown sets this back to null.
        PrefsStore.setUserRootDomain("weatherapp.example")
        val manager = LocationManager2()
        // Started before it is installed on AppBuild and handed to the selector.
        manager.start()
        AppBuild.locationManager = manager
        // The location, with its 8:00 time zone, is registered before the selector asks for id
        // 1880252; checkNotNull fails setup if parsing returns null.
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"1880252","name":"Singapore","latitude":"1.29","longitude":"103.85","e_time_zone":"8:00"}}""")))
        selector = LocationSelector(manager, "test")
        // The callback is empty; idle() afterwards lets the queued selection complete before the
        // moment model is built on it.
        selector.selectLocation("1880252") {}
        idle()
        // Tomorrow's local midnight at +8: the start of today's local day plus one DAY.
        day = TimeUtil.startOfDay(TimeUtil.localNow(8f)) + TimeUtil.DAY
        model = MomentModel(selector, "test")
        idle()

        // Constructing the renderer builds the YoStage whose instance is read next.
        renderer = Renderer()
        val repo = YoStage.instance.sceneController
        // The repo task is read but not started; the textures come from the assignments below
        // instead of loading.
        repo.repoTask
        giveSkyAtlas(repo.skyAtlasTask)
        // Each of these tasks is given its own 4x4 in-memory texture, so parts that read them find
        // one.
        for (holder in listOf(repo.overcastTextureTask, repo.starTextureTask, repo.rainTextureTask,
                repo.snowTextureTask, repo.rainbowTextureTask)) holder.texture = texture()

        context = LandscapeContext(renderer, model, AudioSoundManager(RuntimeEnvironment.getApplication(), "sound"))
        landscape = SkyLandscape()
        // Defined on the context, added to the stage, sized, attached and set playing in that
        // order; the final idle() lets the queued setup run.
        landscape.defineLandscape(context)
        renderer.stage.addChild(landscape)
        landscape.setViewSize(480, 800)
        landscape.attach()
        landscape.setPlay(true)
        idle()
    }

    @After
    fun tearDown() {
        // Each is guarded because setUp may have failed before assigning it; the landscape is
        // detached before the context it was defined on is disposed.
        if (::landscape.isInitialized) landscape.detach()
        if (::context.isInitialized) context.dispose()
        if (::model.isInitialized) model.stop()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        // Removes the Singapore info put in setUp.
        LocationInfos.reset()
        server.stop()
    }

    /**
     * Hourly intervals over tomorrow (local); sky gives an hour's sky, wind its wind.
     */
    private fun giveForecast(
        sky: (Int) -> String = { """{"clouds":{"value":"clear"}}""" },
        wind: (Int) -> String = { """{"speed":{"value":"2"},"direction":{"value":"90"}}""" },
    ) {
        // Builds 24 intervals, each starting at that local hour in GMT with temperature 25 and the
        // hour's sky and wind; only hour 23 also carries a finish, at the next local midnight,
        // matching the intervals' overall finish.
        val intervals = (0 until 24).joinToString(",") { h ->
            val finish = if (h == 23) ""","finish":"${iso(gmtAt(24f))}"""" else ""
            """{"start":"${iso(gmtAt(h.toFloat()))}","temperature":{"value":"25"},"sky":${sky(h)},"wind":${wind(h)}$finish}"""
        }
        // The update time is now, so the record reads as freshly updated.
        val reply = JsonUtil.parse("""{"weather":{"provider":{"id":"yrno"},"updateTime":{"value":"${iso(TimeUtil.now())}"},
            "intervals":{"finish":"${iso(gmtAt(24f))}","interval":[$intervals]}}}""") as JsonObject
        // The record's location key carries a gn: prefix on the same number selected in setUp; its
        // JSON is written into the selected location's forecast and idle() lets listeners react.
        val record = WeatherCache.createRecord("gn:1880252", "forecast", "yrno", reply, null)
        selector.weatherLocation.forecast.setJson(record.writeJson())
        idle()
    }

    private fun setTime(localHours: Float) {
        // The new time is set first and listeners are told after, so they read it; idle() then
        // lets the scene update.
        model.clock.setGmt(gmtAt(localHours))
        model.clock.notifyChanged()
        idle()
    }

    /**
     * Read through getView on each use rather than held.
     */
    private val view get() = landscape.getView()

    /**
     * Sums the red, green and blue bytes of an RGB int, ignoring alpha; for 0x80FF8000 it gives
     * 255 + 128 + 0 = 383, out of a possible 765.
     */
    private fun sum(c: Int) = (c shr 16 and 0xff) + (c shr 8 and 0xff) + (c and 0xff)

    /** The top colour of the sky gradient's first band, as the scene graph holds it. */
    private fun zenithOnScreen(): Float {
        // The sum of the quad's three colour offsets and three multipliers gives one figure, used
        // only to compare times of day.
        val quad = find(view.skyPart.getClassicSky(), "quad_0") as Quad
        return quad.colorOffset[0] + quad.colorOffset[1] + quad.colorOffset[2] +
            quad.colorMultiplier[0] + quad.colorMultiplier[1] + quad.colorMultiplier[2]
    }

    /**
     * Depth-first in child order: a child is checked before its own children, the first match is
     * returned, and null comes back when nothing matches.
     */
    private fun find(root: DisplayObjectContainer, name: String): DisplayObject? {
        for (child in root.children) {
            if (child.name == name) return child
            if (child is DisplayObjectContainer) find(child, name)?.let { return it }
        }
        return null
    }

    private fun rainBox() = view.getContainer().getChildByName("rainBox") as RainBox

    /**
     * The snow box is taken as the first child of type SnowBox; first throws if there is none.
     */
    private fun snowBox() = view.getContainer().children.first { it is SnowBox } as SnowBox

    @Test
    fun theSkyFollowsTheSunThroughTheDay() {
        // The default forecast: clear all day, wind 2 from 90.
        giveForecast()
        val sky = view.skyPart.getClassicSky()
        // SunBox is matched by simple class name; its child named Sun is the one whose visibility
        // is checked.
        val sun = (sky.children.first { it.javaClass.simpleName == "SunBox" } as DisplayObjectContainer)
            .getChildByName("Sun")

        // 3 a.m. local falls at night.
        setTime(3f)
        val nightLight = context.sky.color
        val nightZenith = zenithOnScreen()
        assertFalse(sun.isVisible)
        assertTrue(context.sky.isNight())

        setTime(13f)
        assertTrue(sun.isVisible)
        assertFalse(context.sky.isNight())
        // Colours are compared by their RGB sums, so both the sky light and the gradient's top are
        // expected brighter at 13:00 than at 3:00.
        assertTrue(sum(context.sky.color) > sum(nightLight))
        assertTrue(zenithOnScreen() > nightZenith)
        // The sky model spans the view, scaled by the density.
        assertEquals(480f / view.getSkyModel().scale, view.getSkyModel().width, 0.5f)

        setTime(22f)
        assertFalse(sun.isVisible)
        // At 22:00 the light returns to within 60 of the 3 a.m. RGB sum.
        assertEquals(sum(nightLight).toFloat(), sum(context.sky.color).toFloat(), 60f)
    }

    @Test
    fun overcastHidesTheGradientAndItsRainDimsTheDaylight() {
        // Hours 0 to 11 are clear, 12 and 13 overcast, and 14 onward overcast with regular rain.
        giveForecast(sky = { h ->
            when {
                h < 12 -> """{"clouds":{"value":"clear"}}"""
                h < 14 -> """{"clouds":{"value":"overcast"}}"""
                else -> """{"clouds":{"value":"overcast"},"precipitation":{"type":"rain","intensity":"regular"}}"""
            }
        })
        setTime(11f)
        val clear = context.sky.color
        val gradient = view.skyPart.getClassicSky().children.first { it.javaClass.simpleName == "SkyGradient" }
            as DisplayObjectContainer
        assertTrue(gradient.children.first().isVisible)

        // At 13:00 overcast alone hides the gradient's first child yet leaves the sky light
        // exactly as it was at 11:00; the light drops only once rain falls from 14:00.
        setTime(13f)
        assertFalse(gradient.children.first().isVisible)
        assertEquals(clear, context.sky.color)

        setTime(15f)
        assertTrue(sum(context.sky.color) < sum(clear))
    }

    @Test
    fun rainAndSnowShowTheirSheetsWhileTheyFall() {
        // Rain before 8:00, partly cloudy until 16:00, light snow after; the checks at 6, 12 and
        // 20 fall one in each band.
        giveForecast(sky = { h ->
            when {
                h < 8 -> """{"clouds":{"value":"overcast"},"precipitation":{"type":"rain","intensity":"regular"}}"""
                h < 16 -> """{"clouds":{"value":"partlyCloudy"}}"""
                else -> """{"clouds":{"value":"overcast"},"precipitation":{"type":"snow","intensity":"light"}}"""
            }
        })
        setTime(6f)
        assertTrue(rainBox().sheet.isVisible)
        // The snow box's first child is the layer whose visibility is checked; it stays hidden
        // while rain falls.
        assertFalse(snowBox().children.first().isVisible)

        setTime(12f)
        assertFalse(rainBox().sheet.isVisible)
        assertFalse(snowBox().children.first().isVisible)

        setTime(20f)
        assertFalse(rainBox().sheet.isVisible)
        assertTrue(snowBox().children.first().isVisible)
    }

    @Test
    fun theWindBlowsTheRainAcrossTheViewBySideOfItsHeading() {
        // From the east in the morning, from the west in the afternoon; the view looks south.
        giveForecast(
            sky = { """{"clouds":{"value":"overcast"},"precipitation":{"type":"rain","intensity":"regular"}}""" },
            wind = { h -> """{"speed":{"value":"6"},"direction":{"value":"${if (h < 12) 90 else 270}"}}""" },
        )
        setTime(9f)
        val morning = rainBox().sheet.windSpeed
        // Only the magnitude is fixed at 6; its sign depends on the side the wind comes from, so
        // the afternoon is checked against the morning's negation.
        assertEquals(6f, Math.abs(morning), 0.01f)

        setTime(15f)
        val afternoon = rainBox().sheet.windSpeed
        assertEquals(-morning, afternoon, 0.01f)
        // Rules out both readings being zero, which would pass the negation check.
        assertNotEquals(0f, afternoon)
    }

    @Test
    fun aPhotoStubTakesTheFogColourInMistAndTheTintOtherwise() {
        // Overcast with mist before noon, clear after.
        giveForecast(sky = { h ->
            if (h < 12) """{"clouds":{"value":"overcast"},"mist":{"value":"mist"}}""" else """{"clouds":{"value":"clear"}}"""
        })
        setTime(9f)
        // The stub is created on the view and added to its container, where it takes its colour
        // from the current fog or tint.
        val stub = TintedPart(view)
        view.getContainer().addChild(stub)
        assertEquals(context.fog.fogColor, stub.color)

        setTime(13f)
        // The view's tint is compared with its alpha set to 1.
        assertEquals(ColorMath.withAlpha(view.getTintColor(), 1f), stub.color)
        assertNotEquals(context.fog.fogColor, stub.color)
    }

    @Test
    fun aLandscapeIsOpenedInTheNestByItsId() {
        val id = "com.yowindow.sky"
        // The info needs a manifest before it is put in the collection.
        LandscapeInfoCollection.put(LandscapeInfo(id).apply { setManifest(LandscapeManifest()) })
        var built: SkyLandscape? = null
        // The builder records the landscape it builds, so the test can check that the nest holds
        // that same instance.
        context.landscapePart.registerBuilder(id) { SkyLandscape().also { built = it } }
        val nest = LandscapeView2(context)
        // finally removes the info so the id does not leak into other tests that share the
        // collection.
        try {
            val task = OpenLandscapeTask(nest, id)
            task.start()
            idle()

            assertTrue(task.isSuccess)
            assertTrue(built != null && nest.landscape === built)
            assertEquals(id, nest.landscape.info?.id)
        } finally {
            LandscapeInfoCollection.remove(id)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoFolderOpensAsAPhotoLandscapeShowingItsPhoto() {
        // No GL here: the texture size limit is given as a device's GL reports it.
        GlCapabilities::class.java.getDeclaredField("maxTextureSizeValue").apply { isAccessible = true }
            .setInt(GlCapabilities, 4096)
        // The photo is 16 wide and 8 high, so the texture's width and height can be told apart; it
        // is written as a JPEG at quality 100.
        val dir = java.nio.file.Files.createTempDirectory("photo").toFile()
        val photo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        java.io.File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val id = "file://" + dir.path
        LandscapeInfoCollection.put(LandscapeInfo(id).apply { localPath = dir.path; setManifest(LandscapeManifest()) })
        try {
            // The landscape is created from the folder path, not from the id.
            val task = LandscapeFactory.createLandscape(context, dir.path)
            task.start()
            // The loop idles the looper and sleeps until the task finishes, giving up after ten
            // seconds.
            val until = System.currentTimeMillis() + 10_000
            while (!task.isFinished && System.currentTimeMillis() < until) {
                idle()
                Thread.sleep(5)
            }

            assertTrue(task.isSuccess)
            val photoLandscape = task.landscape as PhotoLandscape
            assertEquals(id, photoLandscape.url)
            val texture = checkNotNull((photoLandscape.getView() as PhotoLandscapeView).photoTexture)
            assertEquals(16, texture.width)
            assertEquals(8, texture.height)
        } finally {
            LandscapeInfoCollection.remove(id)
            // Removes the folder and the photo written into it.
            dir.deleteRecursively()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoLandscapeWithANightViewShowsItAtNight() {
        GlCapabilities::class.java.getDeclaredField("maxTextureSizeValue").apply { isAccessible = true }
            .setInt(GlCapabilities, 4096)
        // The forecast and a 3 a.m. clock are set before the landscape is built, so it is built at
        // night.
        giveForecast()
        setTime(3f)
        val dir = java.nio.file.Files.createTempDirectory("photo").toFile()
        // The day photo is 16 wide and the night photo 8, so a view's texture width shows which
        // photo it loaded.
        for ((name, width) in listOf("photo.jpg" to 16, "night_photo.jpg" to 8)) {
            val photo = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            java.io.File(dir, name).outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        }
        val id = "file://" + dir.path
        // Two views: a default with no id first, then one with id night.
        val manifest = LandscapeManifest.parse("""{"views":[{},{"id":"night"}]}""")
        LandscapeInfoCollection.put(LandscapeInfo(id).apply { localPath = dir.path; setManifest(manifest) })
        try {
            val task = LandscapeFactory.createLandscape(context, dir.path)
            task.start()
            val until = System.currentTimeMillis() + 10_000
            while (!task.isFinished && System.currentTimeMillis() < until) {
                idle()
                Thread.sleep(5)
            }

            assertTrue(task.isSuccess)
            val photoLandscape = task.landscape as PhotoLandscape
            val defaultView = checkNotNull(photoLandscape.viewsController.defaultView) as PhotoLandscapeView
            // Before attach the default view holds the 16-wide day photo.
            assertEquals(16, checkNotNull(defaultView.photoTexture).width)
            photoLandscape.setViewSize(480, 800)
            photoLandscape.attach()
            // The views controller keeps the night view on attach.
            val shown = photoLandscape.getView() as PhotoLandscapeView
            assertEquals("night", shown.getViewInfo().id)
            assertEquals(8, checkNotNull(shown.photoTexture).width)
            // Disposed here because it was never added to a stage, and tearDown only detaches the
            // landscape from setUp.
            photoLandscape.dispose()
        } finally {
            LandscapeInfoCollection.remove(id)
            dir.deleteRecursively()
        }
    }

    @Test
    fun thePartsWindDriftsWithinAFifthOfTheLandscapesWindAndMovesWithIt() {
        // The wind model that swaying plants, palms and signs lean by: gentle in the morning, strong after noon.
        giveForecast(wind = { h -> """{"speed":{"value":"${if (h < 12) 2 else 10}"},"direction":{"value":"90"}}""" })
        setTime(9f)
        // A separate wind model on the same context; enabling it starts its drift.
        val wind = DynamicWindModel()
        wind.setContext(context)
        wind.setEnabled(true)
        // 30 samples, each taken after advancing the paused looper by 200 ms, so six seconds of
        // drift in all.
        fun drift() = (0 until 30).map {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            wind.speed
        }
        val gentle = context.windSpeed
        val morning = drift()
        // More than one distinct value shows the speed actually changes over time.
        assertTrue(morning.distinct().size > 1)
        // Each sample must stay within a fifth of the landscape's wind, plus 0.001 so a zero wind
        // still allows float noise; a wind of 2 allows 0.401.
        morning.forEach { assertEquals(gentle, it, 0.2f * Math.abs(gentle) + 0.001f) }

        setTime(15f)
        val strong = context.windSpeed
        // 10 over 2 gives the factor of five.
        assertEquals(5f * Math.abs(gentle), Math.abs(strong), 0.01f)
        // A new wind moves the drift's centre there at once.
        assertEquals(strong, wind.speed, 0f)
        drift().forEach { assertEquals(strong, it, 0.2f * Math.abs(strong) + 0.001f) }
        // Disposed here because tearDown does not know about this model.
        wind.dispose()
    }

    @Test
    fun theOceanSurfSwellsWithTheWind() {
        // Wind 1 before noon, 12 after.
        giveForecast(wind = { h -> """{"speed":{"value":"${if (h < 12) 1 else 12}"},"direction":{"value":"90"}}""" })
        setTime(9f)
        // The load task is given the app's cache directory.
        val loadTask = OceanSound.createLoadTask(context, DirectoryPath(RuntimeEnvironment.getApplication().cacheDir.path))
        val sound = OceanSound(context, loadTask)
        sound.setEnabled(true)
        // The water layer makes its foam listener aware while its liquid water plays.
        sound.isAware = true
        // The second loop is the one read as the surf.
        val surf = loadTask.loops[1]
        val calm = surf.volume

        setTime(15f)
        // Expected more than ten times louder with a twelvefold wind; the message reports both
        // volumes on failure.
        assertTrue("surf ${surf.volume} after $calm", surf.volume > calm * 10)
        sound.dispose()
    }
}
