package rs.lib.mp.gl.display

import android.opengl.GLSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.gl.GlThreadController
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TrackPlayer

/** Clip tracks played on the GL thread's ticks, as the horse plays its walk, graze and turn. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrackScriptTest {

    @After
    fun tearDown() = gl.dispose()

    private class Renderer : StageRenderer("test") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false
    }

    private val texture = MpTexture(Renderer().textureManager, 0).also { it.textureManager.register(it) }

    // Made after the renderer, so the GL thread's controller is this thread's host, as in the app.
    private val gl = GlThreadController(GLSurfaceView(RuntimeEnvironment.getApplication()))

    private fun clip(name: String, frames: Int) =
        FrameSequenceTexture(Array(frames) { PointResolver(texture, Rect2(it.toFloat(), 0f, 1f, 1f)) }).also { it.name = name }

    /** Ticks until the track's frame stops changing or the script finishes. */
    private fun run(script: TrackScript, frames: MutableList<Int>) {
        repeat(400) {
            if (script.isFinished) return
            Thread.sleep(10)
            gl.tick()
            if (frames.lastOrNull() != script.track.frame) frames.add(script.track.frame)
        }
    }

    @Test
    fun aTrackPlaysItsRangeRepeatsThenFinishesAndPlaysBackward() {
        val stack = TrackStack(arrayOf(clip("walk", 6), clip("turn", 3)))
        val walk = stack.selectTrack("walk")
        assertSame(walk, stack.createTrack("walk"))
        assertEquals(listOf("walk"), stack.children.map { it.name })

        walk.setStartFrame(2)
        walk.setEndFrame(4)
        walk.setFrameDelay(30)
        val script = TrackScript(walk)
        script.setRepeatCount(1)
        var ends = 0
        script.trackListener = object : TrackPlayer.Listener {
            override fun onTrackEnd(player: TrackPlayer) {
                ends++
            }
        }
        script.start()
        assertEquals(2, walk.frame)
        val frames = mutableListOf(2)
        run(script, frames)
        assertTrue(script.isSuccess)
        assertEquals(2, ends)
        // Frames follow the clock, so a late tick may skip one; the range stays.
        assertTrue(frames.all { it in 2..4 })
        assertEquals(4, walk.frame)
        assertFalse(walk.isPlay)

        // Backward from the last frame; selecting shows only the turn clip.
        val turn = stack.selectTrack("turn")
        assertEquals(listOf("turn"), stack.children.map { it.name })
        turn.setForward(false)
        turn.setFrameDelay(30)
        val back = TrackScript(turn)
        back.start()
        val seen = mutableListOf(turn.frame)
        run(back, seen)
        assertEquals(0, turn.frame)
        assertTrue(seen.zipWithNext().all { (a, b) -> b < a })
        assertTrue(back.isFinished)
    }
}
