package yo.lib.mp.gl.view

import android.app.Application
import android.os.Handler
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.GlCapabilities
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.event.UnitSignal
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.time.TimeUtil
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.lib.android.bitmap.ShadowTextureUtil
import rs.lib.android.sound.AudioSoundManager
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbResource
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.TextField
import stubs.server.StubServer
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.nativeland.sky.SkyLandscape
import yo.lib.mp.gl.view.screen.AppPhoneScreen
import yo.lib.mp.gl.view.screen.TvScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.loadedRemoteConfig
import yo.lib.mp.window.WindowPreloadTask
import yo.lib.mp.window.YoWindow
import yo.test.TestGlThread
import yo.test.TestStageRenderer

/**
 * The main window's GL view on a phone, built by the window's preload over Singapore whose
 * landscape is the sky: once the location is known the preload opens the location's landscape and
 * shows the phone screen with it under a header naming the place. The ui atlas is the preload's own
 * load of the placeholder atlas; the sky atlases (art not in the repository) are given as they would
 * finish; the renderer draws nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowTextureUtil::class])
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlScreenViewTest {
    private lateinit var server: StubServer
    private lateinit var gl: TestGlThread
    private lateinit var renderer: TestStageRenderer
    private lateinit var window: YoWindow
    private lateinit var view: GlScreenView
    private val landscapeId = "com.yowindow.sky"

    /** The host's preload: its GL view is the test's, and no place stands in for a missing one. */
    private inner class Preload : WindowPreloadTask(window) {
        override fun createLandscapeView(landscapeId: String) = view
        override fun createFallbackLocationTask(): Task2? = null

        fun locationKnown(locationId: String) = loadLandscapeForLocation(locationId)
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        gl.tick()
    }

    private fun texture() = MpTexture(renderer.textureManager, 4, 4, 4, ByteArray(64), 0)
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

    private fun texts(root: DisplayObject, out: MutableList<String> = ArrayList()): List<String> {
        if (!root.isVisible) return out
        if (root is TextField) out.add(root.text)
        if (root is DisplayObjectContainer) for (child in root.children) texts(child, out)
        return out
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        Platform.attachContext(app)
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        // A phone's texture size limit (GLES answers nothing here), so the ui atlas keeps its sizes.
        GlCapabilities::class.java.getDeclaredField("maxTextureSizeValue").apply { isAccessible = true }
            .setInt(GlCapabilities, 4096)
        gl = TestGlThread(Handler(Looper.getMainLooper()))
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        // The weather server's name and client, as the host's start sets them (the window's forecast loads).
        ServerConfig.init("android1", "test-client")
        LocationInfos.put(checkNotNull(LocationInfo.parse("""{"landscape":"$landscapeId","server":{"id":"1880252",
            "name":"Singapore","latitude":"1.29","longitude":"103.85","e_time_zone":"8:00","season_map":"1.1:summer"}}""")))
        LandscapeInfoCollection.put(LandscapeInfo(landscapeId).apply { setManifest(LandscapeManifest()) })
        // The remote settings, none given: the app's defaults hold.
        YoModel.remoteConfig = loadedRemoteConfig()
        val locations = YoModel.locationManager
        locations.start()
        locations.homeLocationId = "1880252"
        locations.selectedId = "1880252"

        // The host's reading of a small screen that is not a TV: a phone.
        DeviceInfo.debugMode = true
        window = object : YoWindow("app") {
            override fun createNativePopupAdController() = error("no ads here")
            override fun createBannerController() = error("no ads here")
            override fun createBugReportSender() = error("no reports here")
            override fun createGuide() = error("no guides here")
        }
        window.soundManager = AudioSoundManager(app, "sound")
        renderer = TestStageRenderer(gl)
        view = object : GlScreenView(window, "app") {
            override val renderer: StageRenderer = this@GlScreenViewTest.renderer
        }
    }

    @After
    fun tearDown() {
        DeviceInfo.debugMode = false
        YoModel.locationManager.homeLocationId = null
        YoModel.locationManager.selectedId = null
        if (::view.isInitialized) view.dispose()
        if (::window.isInitialized) window.dispose()
        if (::gl.isInitialized) gl.dispose()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LandscapeInfoCollection.remove(landscapeId)
        LocationInfos.reset()
        server.stop()
    }

    /** Runs the window's preload over Singapore until it has finished: the location's landscape is on the screen. */
    private fun preloadSingapore(): Preload {
        val preload = Preload()
        // The host registers the built-in landscapes on the preload's context.
        preload.contextListener = { it.landscapePart.registerBuilder(landscapeId) { SkyLandscape() } }
        window.preloadTask = preload
        // The sky atlas stands loaded before the preload's GL part starts the stage's core loads.
        val repo = view.stage.sceneController
        repo.repoTask
        giveSkyAtlas(repo.skyAtlasTask)
        preload.buildScene()
        // The preload's own ui atlas load (the placeholder atlas): its finish sets the stage's atlas and skin.
        val ui = preload.uiAtlasTask
        ui.start()
        val loaded = System.currentTimeMillis() + 10_000
        while (!ui.isFinished && System.currentTimeMillis() < loaded) {
            idle()
            Thread.sleep(5)
        }
        assertTrue("ui atlas: ${ui.error}", ui.isSuccess)
        // The stage's own loads stand finished: the GL preload waits only for the landscape.
        val glPreload = CompositeTask().apply { add(NoOpTask()) }
        glPreload.start()
        WindowPreloadTask::class.java.getDeclaredField("glPreloadTask").apply { isAccessible = true }
            .set(preload, glPreload)

        preload.locationKnown("1880252")
        val until = System.currentTimeMillis() + 10_000
        while (!preload.mainLoadLandscapeTask.isFinished && System.currentTimeMillis() < until) {
            idle()
            Thread.sleep(5)
        }
        // What the preload's finish does (its other steps are not run here).
        window.onPreloadFinished()
        return preload
    }

    @Test
    fun thePreloadShowsThePhoneScreenWithTheLocationsLandscapeAndName() {
        val preload = preloadSingapore()
        val stage = view.stage
        val screen = view.screen
        assertTrue(screen is AppPhoneScreen)
        assertSame(screen, stage.children.last { it is AppPhoneScreen })
        assertTrue(screen.landscapeNest.landscape is SkyLandscape)
        assertSame(preload.landscape, screen.landscapeNest.landscape)
        // The screen fills the stage as it is sized; laid out, it attaches the landscape and its header names the place.
        renderer.resize(720, 1280)
        idle()
        assertEquals(1280f, screen.height, 0f)
        assertTrue(screen.landscapeNest.landscape.isAttached())
        val shown = texts(screen.header)
        assertTrue(shown.toString(), "Singapore" in shown)
    }

    @Test
    fun onATvThePreloadShowsTheTvScreenWhoseMainPanelPagesTheHudAway() {
        view.displayMode = 2
        // The TV window's panel: none beside the screen.
        view.panelController = object : GlScreenView.PanelController {
            override val refreshRequestEvent = UnitSignal()
            override val stateChangedEvent = UnitSignal()
            override fun isPanelCollapsed() = true
            override fun getThreadController() = gl
            override fun setOrientationLocked(locked: Boolean) {}
        }
        preloadSingapore()
        val screen = view.screen as TvScreen
        // The screen's height is the main panel's page (the screen's layout gives it).
        screen.getMainPanel().setPageSize(1080f)
        val shown = texts(checkNotNull(screen.getLocationButton()))
        assertTrue(shown.toString(), "Singapore" in shown)
        assertSame(screen.landscapeButton, screen.getToolbar().getFirstButton())

        val scroller = screen.getMainPanel().getScroller()
        assertEquals(0, scroller.getState())
        assertEquals(1f, screen.hud.alpha, 0f)
        scroller.scrollTo(1)
        runUntil { scroller.getState() == 1 }
        // At rest on the second page: the HUD is away, and the TV's keys wait to bring it back.
        assertEquals(0f, scroller.getPosition(), 0.001f)
        assertEquals(0f, screen.hud.alpha, 0.001f)
        scroller.scrollTo(0)
        runUntil { scroller.getState() == 0 }
        assertEquals(1f, screen.hud.alpha, 0.001f)
    }

    /** One finger, as the native motion event gives it (actionIndex2 is its pointer count). */
    private class Touch(action: Int, x: Float, y: Float) : TouchEvent(action, x, y, TimeUtil.now()) {
        override fun getPointerIdAt(pointerIndex: Int) = 0
        override fun getPointerXAt(pointerIndex: Int) = pointerX
        override fun getPressureAt(pointerIndex: Int) = 1f
        override fun getPointerTypeAt(pointerIndex: Int) = 1
        override val pointerCount2 = 0
        override val actionIndex2 = 1
    }

    private fun tap(button: ButtonWidget) {
        val p = Point2(button.width / 2f, button.height / 2f)
        button.localToGlobal(p, p)
        view.stage.dispatchRsEvent(Touch(TouchEvent.ACTION_DOWN, p.data[0], p.data[1]), TimeUtil.now())
        view.stage.dispatchRsEvent(Touch(TouchEvent.ACTION_UP, p.data[0], p.data[1]), TimeUtil.now())
        idle()
    }

    /**
     * The alarm prompt as the host's alarm controller runs it: started over the screen, a tap on
     * Snooze or Dismiss hands that choice on once and closes it; the host's own finish (the alarm
     * ended elsewhere) closes it with no choice.
     */
    @Test
    fun theAlarmPromptHandsOnTheTappedChoiceOnceAndTheHostsFinishClosesItWithNone() {
        preloadSingapore()
        val stage = view.stage
        stage.setStageSize(1080, 1920)
        val prompt = stage.alarmScreen
        val results = ArrayList<Int>()
        prompt.promptEvent.add { results.add(prompt.result) }

        prompt.start()
        assertSame(prompt, stage.children.last())
        val shown = texts(prompt)
        assertTrue(shown.toString(), "Snooze" in shown && "Dismiss" in shown)
        tap(prompt.snoozeButton)
        assertEquals(listOf(1), results)
        assertTrue(prompt.isFinished())
        assertNull(prompt.parent)

        prompt.start()
        prompt.finish()
        prompt.finish()
        assertEquals(listOf(1, 0), results)

        prompt.start()
        tap(prompt.dismissButton)
        assertEquals(listOf(1, 0, 2), results)
        assertTrue(prompt.isFinished())
    }

    private fun runUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }
}
