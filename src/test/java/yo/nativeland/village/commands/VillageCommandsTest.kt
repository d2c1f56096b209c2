/*
 * Builds a minimal landscape that holds an arena yard with one ground level and a one-node walk
 * path. It attaches the landscape to the renderer's stage and puts an actor on that level, running
 * a script with no behaviour of its own. Tests feed commands to the script's queue and step it by
 * hand, check where WalkStopper places a stop on a walk, and call the script's mover directly to
 * trace velocity and position.
 */
package yo.nativeland.village.commands

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.RsSpineManager
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.Level
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.nativeland.NativeLandscapeTestBase
import yo.nativeland.village.animal.WalkStopper

/**
 * Village commands on an actor in an arena yard, driven as the script's tick drives its queue (no
 * Spine runtime under Robolectric): an animal that idles and is then gone, as the village's walkers
 * end, and where a walking animal stops on its way to a target.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class VillageCommandsTest : NativeLandscapeTestBase() {

    private object Ground : ArenaLevel.LevelId {
        override val asString = "ground"
    }

    private class Yard : ArenaLandscape() {
        private val map = object : Level() {
            // The only level sits at offset 500, the same z that the walk node and the actors use,
            // and its populate adds nothing.
            override val levels = arrayOf<ArenaLevel>(object : ArenaLevel(Ground, 500f) {
                override fun populate(landscape: Landscape) {}
            })
        }
        private val path = NavGraph().apply { addNode(1, Point2(0f, 500f)) }

        override fun getMap(): Level = map

        override fun getWalkPath(): NavGraph = path
    }

    private class YardLandscape : Landscape() {
        val yard = Yard()

        override fun doInit() {
            val view = LandscapeView(this)
            view.setProjector(Projection2().apply { setFocalLength(800f) })
            setView(view)
            view.rootPart.add(yard)
        }
    }

    private class Animal : ArenaScript("animal")

    private lateinit var landscape: YardLandscape

    @After
    fun hide() {
        // If a test fails before building the landscape, the field stays uninitialized, so detach
        // runs only once the field has been set.
        if (::landscape.isInitialized) landscape.detach()
    }

    /**
     * The landscape is initialized, put on the stage, sized and attached first. The yard then gets
     * a Spine manager, and the actor joins the yard's container and takes the Ground level before
     * the script starts running on it.
     */
    private fun animalInYard(): Pair<ArenaActor, Animal> {
        landscape = YardLandscape()
        landscape.initialize(context, LandscapeInfo("com.yowindow.yard"))
        context.renderer.stage.addChild(landscape)
        landscape.setViewSize(480, 800)
        landscape.attach()
        val yard = landscape.yard
        yard.spineManager = RsSpineManager(context.renderer)
        val actor = ArenaActor(yard)
        yard.getContainer().addChild(actor)
        actor.level = Ground
        val script = Animal()
        actor.runScript(script)
        return Pair(actor, script)
    }

    @Test
    fun anAnimalIdlesThenIsGoneHiddenAndSuspendedWithItsScriptFinished() {
        val (actor, script) = animalInYard()
        script.addCommand(IdleCommand(100))
        script.addCommand(GoneCommand())
        // Starting the queue leaves the actor visible, since the idle command is queued ahead of
        // the gone command.
        script.commandQueue.processQueue()
        assertTrue(actor.isVisible)

        // A long frame counts 50 ms at most, so 100 ms of idling takes two updates.
        script.commandQueue.update(0.2f)
        // After the first 0.2 s update only 50 of the 100 ms have counted, so the gone command has
        // not yet run.
        assertFalse(script.isFinished)
        script.commandQueue.update(0.2f)

        // The second update completes the idle; the gone command then hides and suspends the actor
        // and ends the script.
        assertTrue(script.isFinished)
        assertFalse(actor.isVisible)
        assertTrue(actor.isSuspended)
        assertFalse(actor.isActive())
    }

    @Test
    fun aWalkingAnimalStopsOnTheLineToAFarTargetButNotBeforeANearOne() {
        val (actor, script) = animalInYard()
        actor.worldX = 0f
        actor.worldZ = 500f
        actor.direction = 2
        val stopper = WalkStopper(script)

        // For a target at (200, 600), close to the actor at (0, 500), no stop point is returned.
        assertNull(stopper.findStopPoint(ArenaTarget(200f, 600f)))

        val target = ArenaTarget(10000f, 1500f)
        // Each of twenty calls must give a point on the straight line from (0, 500) to (10000,
        // 1500), with x between 50 and 2000. For example, x 1000 gives z 500 + 1000 / 10000 × 1000
        // = 600.
        repeat(20) {
            val stop = checkNotNull(stopper.findStopPoint(target))
            val x = stop.getPosition(actor).x
            val z = stop.getPosition(actor).y
            assertTrue(x in 50f..2000f)
            assertEquals(500f + x / 10000f * 1000f, z, 0.01f)
            assertTrue(stop.immediate && stop.stopOnArrive)
        }
    }

    @Test
    fun aStartingWalkGainsSpeedNoFasterThanTheMoversMaxChangeAndCarriesTheAnimal() {
        val (actor, script) = animalInYard()
        actor.worldX = 0f
        actor.worldZ = 500f
        val mover = script.cmdTransition

        // Half a second at 6 a second toward a fast target: the velocity reaches 3, and the animal
        // moves 1.5 with it.
        mover.moveTowards(Point2(100f, 0f), 6f, 0.5f)
        assertEquals(3f, mover.vector.x, 1e-4f)
        assertEquals(1.5f, actor.worldX, 1e-4f)

        // A target within reach is taken at once, not overshot.
        mover.moveTowards(Point2(1f, 0f), 100f, 0.5f)
        // From a velocity of 3, the change to 1 is 2, within the 50 allowed by 100 a second over
        // half a second. So the velocity becomes exactly 1, and the animal moves 0.5, from 1.5 to
        // 2.
        assertEquals(1f, mover.vector.x, 1e-4f)
        assertEquals(2f, actor.worldX, 1e-4f)
    }
}
