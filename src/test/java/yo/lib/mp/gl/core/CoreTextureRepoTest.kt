/*
 * Checks that the stage's scene controller loads its core texture tasks, and that the sprite trees
 * and sky atlas they produce hold the symbols other code reads. The test makes the main looper's
 * handler the main thread controller and sets the GL texture size limit by reflection. It builds a
 * stage through a test renderer on a test GL thread, then pumps the paused main looper and the GL
 * thread by hand until the repo task finishes or ten seconds pass. Teardown disposes the GL thread
 * and resets the capabilities, so later tests in the process see neither.
 */
package yo.lib.mp.gl.core

import android.app.Application
import android.os.Handler
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.lib.android.bitmap.ShadowTextureUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureBitmap
import yo.test.TestGlThread
import yo.test.TestStageRenderer

/**
 * The stage's core textures as the window's preload loads them (the placeholder art in
 * assets/landscape/sky and landscape/share), on a GL thread that is the test's thread; the
 * renderer draws nothing, and the GL's texture size limit is a device's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowTextureUtil::class])
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreTextureRepoTest {

    /**
     * Lateinit so tearDown can tell whether the test got as far as creating the GL thread, which
     * happens only after the thread controllers are registered.
     */
    private lateinit var gl: TestGlThread

    @After
    fun tearDown() {
        // Guarded because the test may fail before the GL thread is created.
        if (::gl.isInitialized) gl.dispose()
        // Undoes the reflective texture size override so it does not carry into other tests in the
        // same process.
        GlCapabilities.reset()
    }

    @Test
    fun theRepoLoadsAndHoldsTheSymbolsThePartsRead() {
        // The main looper's handler becomes both the registered controller for the main thread and
        // the main controller; this must come before the GL thread and renderer are created.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        // Writes the private limit field directly, since no GL context exists here to report one.
        GlCapabilities::class.java.getDeclaredField("maxTextureSizeValue").apply { isAccessible = true }
            .setInt(GlCapabilities, 4096)
        gl = TestGlThread(Handler(Looper.getMainLooper()))
        // The stage is cast to YoStage to reach its scene controller, which holds every task
        // checked below.
        val repo = (TestStageRenderer(gl).stage as YoStage).sceneController
        val task = repo.repoTask
        task.start()
        // With the looper paused, nothing runs unless pumped: each round drains the main looper's
        // queue, lets the GL thread run its work and sleeps 5 ms so loading can progress; the ten
        // second deadline keeps a stalled load from hanging the run.
        val until = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            gl.tick()
            Thread.sleep(5)
        }
        // The task's error is put in the message so a failed load reports why.
        assertTrue("repo: ${task.error}", task.isSuccess)
        val egg = repo.landscapeShareTask.getSpriteTree().findDisplayObject("EasterEggSymbol") as DisplayObjectContainer
        assertNotNull(egg.getChildByNameOrNull("colorLayer"))
        // The screen's sparks are scaled by the heart's width.
        val heart = repo.landscapeShareTask.getSpriteTree().findDisplayObject("Heart") as TextureBitmap
        assertTrue(heart.width > 0f)
        assertNotNull(repo.aircraftsTask.getSpriteTree().findDisplayObject("AirplaneMc"))
        assertNotNull(repo.skyAtlasTask.requireAtlasTexture().findTexture("moon_phase_15"))
    }
}
