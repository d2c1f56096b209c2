package yo.nativeland

import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.App
import rs.core.Platform
import rs.core.json.JsonUtil
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.core.time.TimeUtil
import rs.lib.android.sound.AudioSoundManager
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbBitmap
import rs.lib.mp.fb.FbDob
import rs.lib.mp.fb.FbResource
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.sound.SoundManager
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
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A built-in landscape over Singapore (GMT+8) on a stage whose renderer draws nothing, its scene a
 * page of named clips as the season book would load it (the page files are not in the repository),
 * driven by the moment model's clock and tomorrow's forecast. Subclasses run under Robolectric with
 * the paused looper.
 */
abstract class NativeLandscapeTestBase {
    private lateinit var server: StubServer
    protected lateinit var selector: LocationSelector
    protected lateinit var model: MomentModel
    private lateinit var renderer: Renderer
    protected lateinit var context: LandscapeContext
    private var shown: Landscape? = null
    protected var day = 0L

    private class Renderer : StageRenderer("landscape") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false

        init {
            threadController = App.mainThreadController()
            stage = YoStage(this)
        }
    }

    /** The balloon symbol's parts that the balloon and its painter read. */
    protected val balloonParts get() = listOf("body_mc", "sign_mc", "fire_mc", "fireFlash_mc").map { Clip(it) }

    /** A clip of the scene file: a container, or an image of a 2x2 region; a symbol is built on request. */
    protected class Clip(override val name: String?, private val kids: List<Clip> = emptyList(),
                         override val type: String = "container", symbol: Boolean = false) : FbDob(Any()) {
        private val region = object : FbBitmap {
            override fun width() = "2"
            override fun getUrl() = "2"
            override fun getPath() = "0"
            override fun getHash() = "0"
        }
        override val displayName = "1"
        override val elementCount = 0
        override val childCount get() = kids.size
        override val className: String? = null
        override val namespace: String? = null
        override val ownerElement: FbBitmap? = region
        override val slotName: String? = null
        override val parentName: String? = if (symbol) "true" else null
        override val transformName: String? = "0"
        override val dataName: String? = "0"
        override fun getChildDob(index: Int) = kids[index]
        override fun getElementAt(index: Int): FbBitmap = region
    }

    protected fun clip(name: String, vararg kids: Clip) = Clip(name, kids.toList())
    protected fun image(name: String, symbol: Boolean = false) = Clip(name, type = "image", symbol = symbol)
    protected fun page(vararg clips: Clip) = Clip(null, clips.toList())

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun iso(t: Long) = TimeUtil.formatUtc(t) + "Z"

    private fun gmtAt(localHours: Float) = TimeUtil.localToGmt(day + (localHours * TimeUtil.HOUR).toLong(), 8f)

    protected fun texture() = MpTexture(renderer.textureManager, 4, 4, 4, ByteArray(64), 0)
        .also { renderer.textureManager.register(it) }

    /** The sky atlas as the sky's children read it, each region a 2x2 corner of the texture. */
    private fun giveSkyAtlas(task: TextureAtlasLoadTask) {
        val names = listOf("a1", "b", "c", "c2", "j", "moon_back", "crown", "glow", "plane1", "plane_red_light",
            "plane_trace_1") + (0 until 5).map { "cloud_$it" } + (0 until 5).map { "figures_$it" } +
            (0 until 16).map { "moon_phase_%02d".format(it) } + (1..7).map { "lightening_%02d".format(it) }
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
        TextureAtlasLoadTask::class.java.getDeclaredField("atlasTexture").apply { isAccessible = true }
            .set(task, TextFormat(texture(), atlas, 1))
    }

    @Before
    fun setUpLandscapeContext() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        val manager = LocationManager2()
        manager.start()
        AppBuild.locationManager = manager
        // MomentDay.getSeasonId needs a climate: the season map gives one.
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"1880252","name":"Singapore","latitude":"1.29","longitude":"103.85","e_time_zone":"8:00","season_map":"1.1:summer"}}""")))
        selector = LocationSelector(manager, "test")
        selector.selectLocation("1880252") {}
        idle()
        day = TimeUtil.startOfDay(TimeUtil.localNow(8f)) + TimeUtil.DAY
        model = MomentModel(selector, "test")
        idle()

        renderer = Renderer()
        val repo = YoStage.instance.sceneController
        repo.repoTask
        giveSkyAtlas(repo.skyAtlasTask)
        for (holder in listOf(repo.overcastTextureTask, repo.starTextureTask, repo.rainTextureTask,
                repo.snowTextureTask, repo.rainbowTextureTask, repo.waveTextureTask)) holder.texture = texture()
        // The shared landscape symbols the scenes take (the birds' frames, the balloon, the smoke).
        repo.landscapeShareTask.spriteTree = SpriteTree(texture(), page(
            Clip("SimpleBird", type = "movieClip", symbol = true), Clip("YoBalloon", balloonParts, symbol = true), Clip("Puff2", type = "movieClip", symbol = true)))
        context = LandscapeContext(renderer, model, soundManager())
    }

    @After
    fun tearDownLandscapeContext() {
        shown?.detach()
        if (::context.isInitialized) context.dispose()
        if (::model.isInitialized) model.stop()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LocationInfos.reset()
        server.stop()
    }

    /** The landscape's sound manager. */
    protected open fun soundManager(): SoundManager = AudioSoundManager(RuntimeEnvironment.getApplication(), "sound")

    /** Sets the clock to the given local hour of tomorrow. */
    protected fun setTime(localHours: Float) {
        model.clock.setGmt(gmtAt(localHours))
        model.clock.notifyChanged()
        idle()
    }

    /**
     * Builds the landscape for its id, its season book given the scene page for every season, then
     * shows and plays it.
     */
    protected fun <T : Landscape> show(landscape: T, id: String, page: () -> Clip): T {
        landscape.initialize(context, LandscapeInfo(id))
        beforeAttach(landscape)
        val book = landscape.getView().rootPart.children.first { it is SpriteTreeSeasonBook }
        @Suppress("UNCHECKED_CAST")
        val trees = SpriteTreeSeasonBook::class.java.getDeclaredField("trees").apply { isAccessible = true }
            .get(book) as HashMap<String, SpriteTree>
        for (season in listOf("spring", "summer", "autumn", "winter", "naked")) trees[season] = SpriteTree(texture(), page())
        renderer.stage.addChild(landscape)
        landscape.setViewSize(480, 800)
        shown = landscape
        landscape.attach()
        landscape.setPlay(true)
        idle()
        return landscape
    }

    /** Gives the built landscape what its preload would have loaded, before it is shown. */
    protected open fun beforeAttach(landscape: Landscape) {}

    /** Tomorrow's hourly forecast at the given temperature and wind speed; sky gives an hour's sky. */
    protected fun giveForecast(temperature: Int = 25, windSpeed: Int = 3, sky: (Int) -> String = { """{"clouds":{"value":"clear"}}""" }) {
        val intervals = (0 until 24).joinToString(",") { h ->
            val finish = if (h == 23) ""","finish":"${iso(gmtAt(24f))}"""" else ""
            """{"start":"${iso(gmtAt(h.toFloat()))}","temperature":{"value":"$temperature"},"sky":${sky(h)},"wind":{"speed":{"value":"$windSpeed"},"direction":{"value":"90"}}$finish}"""
        }
        val reply = JsonUtil.parse("""{"weather":{"provider":{"id":"yrno"},"updateTime":{"value":"${iso(TimeUtil.now())}"},
            "intervals":{"finish":"${iso(gmtAt(24f))}","interval":[$intervals]}}}""") as JsonObject
        val record = WeatherCache.createRecord("gn:1880252", "forecast", "yrno", reply, null)
        selector.weatherLocation.forecast.setJson(record.writeJson())
        idle()
    }

    /** The scene's clip of the given name, under the view's container and its pages. */
    protected fun sceneClip(landscape: Landscape, name: String): DisplayObjectContainer {
        fun search(c: DisplayObjectContainer): DisplayObjectContainer? =
            c.getChildByNameOrNull(name) as? DisplayObjectContainer
                ?: c.children.filterIsInstance<DisplayObjectContainer>().firstNotNullOfOrNull { search(it) }
        return checkNotNull(search(landscape.getView().getContainer())) { "no clip $name" }
    }

    protected fun parts(p: LandscapePart): List<LandscapePart> = listOf(p) + p.children.flatMap { parts(it) }
}
