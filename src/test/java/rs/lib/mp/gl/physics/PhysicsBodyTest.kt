/*
 * Drives PhysicsBody objects through ticks of a stage that never draws, and checks how wind
 * rotation builds with weight, where it settles, and how play state and stage membership affect
 * it. Each test wraps display objects in bodies, calls frames to step the stage ticker, and reads
 * rotation back in degrees. All bodies share one stage.
 */
package rs.lib.mp.gl.physics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageRenderer

/** Signs, palms and lanterns swaying in the wind on the stage's frame ticks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhysicsBodyTest {

    /**
     * Attaches the Robolectric application as the platform context before each test body runs.
     */
    @Before
    fun attach() = Platform.attachContext(RuntimeEnvironment.getApplication())

    private class Renderer : StageRenderer("physics") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        // shouldDraw returns false, so the tests depend only on the ticker and never on drawn
        // output.
        override fun shouldDraw() = false
    }

    /**
     * One stage is shared by every body a test creates. The anonymous subclass only builds a
     * PixiStage on the renderer that does not draw.
     */
    private val stage = object : PixiStage(Renderer()) {}

    /** Frames of 1/60 s; the ticker hands deltas on while set so (as a playing landscape sets it). */
    private fun frames(n: Int) {
        val ticker = stage.renderer.ticker
        ticker.setPlaying(true)
        // Each setPosition(17) call steps the ticker once, so n calls give n ticks of 17 ms each.
        repeat(n) { ticker.setPosition(17) }
    }

    private fun body(weight: Float, wind: Float): PhysicsBody {
        val dob = DisplayObject()
        stage.addChild(dob)
        return PhysicsBody(dob).also {
            it.setWeight(weight)
            // Every body gets friction 0.9, so weight and wind are the only inputs the tests vary.
            it.setFriction(0.9f)
            it.setWind(wind)
        }
    }

    /**
     * Rotation is held in radians. Converting it to degrees lets the asserts compare against 15
     * and 0.
     */
    private fun degrees(b: PhysicsBody) = Math.toDegrees(b.getTarget().rotation.toDouble()).toFloat()

    @Test
    fun windLeansAPlayingBodyToItsForceTheHeavierLaterAndAPausedOneNot() {
        val force = PhysicsUtils.computeWindForce(10f, 1.5f)
        val light = body(4f, force).also { it.isPlay = true }
        val heavy = body(12f, force).also { it.isPlay = true }
        val paused = body(4f, force)
        frames(3)
        // After only 3 ticks the lighter body leans further than the heavier one, which has still
        // started to move.
        assertTrue(degrees(light) > degrees(heavy))
        assertTrue(degrees(heavy) > 0f)
        frames(300)
        // After 303 ticks both bodies rest at 15 degrees within 0.1. Weight changes how fast the
        // lean comes, not where it ends.
        assertEquals(15f, degrees(light), 0.1f)
        assertEquals(15f, degrees(heavy), 0.1f)
        // The body whose isPlay was never set keeps a rotation of exactly zero.
        assertEquals(0f, paused.getTarget().rotation, 0f)
    }

    @Test
    fun aBodyMovesOnlyWhileItsTargetIsOnTheStageAndResetHangsItStraight() {
        val dob = DisplayObject()
        val b = PhysicsBody(dob)
        b.setWind(-20f)
        b.isPlay = true
        frames(10)
        // The target is not on the stage yet, so 10 ticks leave it untouched.
        assertEquals(0f, dob.rotation, 0f)
        stage.addChild(dob)
        frames(10)
        // A negative wind leans the body to a negative angle.
        assertTrue(degrees(b) < 0f)
        b.reset()
        assertEquals(0f, dob.rotation, 0f)
        stage.removeChild(dob)
        frames(10)
        // Once the target is removed from the stage, later ticks no longer turn it.
        assertEquals(0f, dob.rotation, 0f)
    }
}
