/*
 * Tests arena scripting on a small yard: a landscape holds one arena whose map has a single ground
 * level at 500 and whose walk graph runs 1-2-3 with a branch from 2 to 4. Each walk test builds
 * the yard through yardActor, runs a script on an actor, then calls the script's queue update with
 * 0.05 seconds per step, up to 1000 steps, until the script finishes. The commands here face a
 * node and move until the actor reaches or passes its x, and the scripts queue them whenever their
 * queue runs dry. The last tests drive the arena's scene state directly with listeners and
 * persistent and timed events, advancing the paused looper so timed events can expire.
 */
package yo.lib.mp.gl.landscape.arena

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.toSign
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.RsSpineManager
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.nativeland.NativeLandscapeTestBase

/**
 * An arena landscape with a walk path and one ground level, and an actor whose script walks the
 * path's route from node 1 to node 3 through the arena's command queue. No Spine runtime runs under
 * Robolectric, so the queue is driven as the script's tick drives it. Then the arena's scene state,
 * the events its scripts tell one another.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ArenaWalkTest : NativeLandscapeTestBase() {

    /**
     * One id serves both the level and the actor's level.
     */
    private object Ground : ArenaLevel.LevelId {
        override val asString = "ground"
    }

    private class Yard : ArenaLandscape() {
        private val map = object : Level() {
            // The only level, at 500, which is where the actor's worldZ stays; populate adds
            // nothing.
            override val levels = arrayOf<ArenaLevel>(object : ArenaLevel(Ground, 500f) {
                override fun populate(landscape: Landscape) {}
            })
        }

        // Node 4 is a branch off the way from 1 to 3.
        private val path = NavGraph().apply {
            // Nodes 1, 2 and 3 lie along 500 at x 0, 300 and 700; node 4 lies at 900 off node 2,
            // so a route from 1 to 3 leaves it out.
            addNode(1, Point2(0f, 500f))
            addNode(2, Point2(300f, 500f))
            addNode(3, Point2(700f, 500f))
            addNode(4, Point2(300f, 900f))
            addEdge(1, 2)
            addEdge(2, 4)
            addEdge(2, 3)
        }

        override fun getMap(): Level = map

        override fun getWalkPath(): NavGraph = path
    }

    private class YardLandscape : Landscape() {
        val yard = Yard()

        /**
         * The view gets a projector with focal length 800 before it is set, and the yard is added
         * to its root part.
         */
        override fun doInit() {
            val view = LandscapeView(this)
            view.setProjector(Projection2().apply { setFocalLength(800f) })
            setView(view)
            view.rootPart.add(yard)
        }
    }

    /** Faces the node and walks until the actor is at or past it. */
    private class WalkToNode(private val node: Int) : Command() {
        override val name3 = "walkTo($node)"
        private var targetX = 0f

        override fun setup() {
            // Only the node's x is read; the walk moves along x and leaves z as it is.
            targetX = state2.nav.getNode(node).position.x
            // Direction 1 when the target lies to the actor's left, 2 otherwise, including when
            // the actor already stands on it.
            state2.direction2 = if (targetX < state2.actor.worldX) 1 else 2
        }

        /**
         * Finishes once the signed gap reaches zero; direction 2 walks toward larger x, as the
         * walk from 0 to 700 ends facing 2, and a step may overshoot, which is why the tests
         * accept x up to 720.
         */
        override fun update2(elapsed: Float) = moveAndFinishWhen(elapsed) {
            (state2.actor.worldX - targetX) * state2.direction2.toSign() >= 0
        }
    }

    private class WalkRoute(private val from: Int, private val to: Int) : ArenaScript("walkRoute") {
        /**
         * Nodes in the order each walk finished, recorded by the callback passed to addCommand.
         */
        val reached = ArrayList<Int>()
        private var walked = false

        override fun onEnterHook() {
            setPositionToNode(from)
        }

        // Thinks when the queue runs dry: first the route's legs, then the end of the walk.
        override fun doThink() {
            // The first dry queue queues the route's legs; the next one, after the legs are done,
            // finishes the script.
            if (walked) {
                finish()
                return
            }
            walked = true
            // drop(1) skips the start node, where the actor already stands; checkNotNull fails if
            // no route exists.
            checkNotNull(nav.findNodeRoute(from, to)).drop(1).forEach { node ->
                addCommand(WalkToNode(node)) { reached.add(node) }
            }
        }
    }

    /**
     * The village scripts' own think step: it runs each time the queue runs dry; the second time it
     * runs the queue itself, as many of them do.
     */
    private class StepTwice : ArenaScript("stepTwice") {
        var steps = 0

        override fun onEnterHook() {
            setPositionToNode(1)
        }

        /**
         * The first step queues a walk to node 2, the second a walk to node 3, and the third
         * finishes, so the test expects 3 steps.
         */
        override fun onThinkStep() {
            when (++steps) {
                1 -> addCommand(WalkToNode(2))
                2 -> {
                    addCommand(WalkToNode(3))
                    // Runs the queue from inside the think step; the test checks that the walk to
                    // node 3 still completes.
                    commandQueue.processQueue()
                }
                else -> finish()
            }
        }
    }

    /** Queues [next] while it sets up, as a command whose setup hands its script a callback does. */
    private class QueueOnSetup(private val next: Command) : Command() {
        override val name3 = "queueOnSetup"

        /**
         * Queues next while this command is the queue's current one; the cancel test relies on
         * this.
         */
        override fun setup() = state2.addCommand(next)
    }

    private class Stand : Command() {
        override val name3 = "stand"
    }

    /**
     * A script with no behaviour of its own, used to get a command queue.
     */
    private class Idle : ArenaScript("idle")

    private lateinit var landscape: YardLandscape

    /**
     * Builds and attaches the yard at 480x800, gives the arena a Spine manager, then adds an actor
     * to the arena's container on the ground level; the landscape is kept in the field so the
     * After method can detach it.
     */
    private fun yardActor(): ArenaActor {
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
        return actor
    }

    @After
    fun hide() {
        // Guarded for tests that never build the yard.
        if (::landscape.isInitialized) landscape.detach()
    }

    @Test
    fun anActorWalksTheRouteThroughTheArenaAndItsScriptEnds() {
        val actor = yardActor()
        assertEquals(500f, actor.worldZ)

        val script = WalkRoute(1, 3)
        actor.runScript(script)
        assertTrue(actor.isActive())
        // runScript has already placed the actor at node 1, x 0.
        assertEquals(0f, actor.worldX)
        var steps = 0
        // Each update advances 0.05 seconds; the 1000-step cap stops the loop after 50 simulated
        // seconds if the script never finishes.
        while (!script.isFinished && steps++ < 1000) script.commandQueue.update(0.05f)

        // Node 4 is never reached: the route is 1, 2, 3 and the first node is dropped.
        assertEquals(listOf(2, 3), script.reached)
        assertTrue(actor.worldX >= 700f && actor.worldX < 720f)
        assertEquals(500f, actor.worldZ)
        // Faces direction 2 after walking toward larger x.
        assertEquals(2, actor.direction)
        assertTrue(script.isFinished)
        // The actor goes inactive once its script finishes.
        assertFalse(actor.isActive())
    }

    @Test
    fun aScriptThinksAgainEachTimeItsQueueRunsDryAndKeepsWhatItStartedItself() {
        val actor = yardActor()
        val script = StepTwice()
        actor.runScript(script)
        var steps = 0
        while (!script.isFinished && steps++ < 1000) script.commandQueue.update(0.05f)

        assertEquals(3, script.steps)
        assertTrue(actor.worldX >= 700f && actor.worldX < 720f)
        assertTrue(script.isFinished)
    }

    @Test
    fun cancelDropsTheCommandsQueuedWhileTheRunningOneSetUpAndResumeRunsNoneOfThem() {
        val actor = yardActor()
        val script = Idle()
        actor.runScript(script)
        val queue = script.commandQueue
        val next = Stand()
        // execute runs the command's setup, which queues Stand behind it; after cancel and resume,
        // Stand must be neither queued nor current.
        queue.execute(QueueOnSetup(next))
        queue.cancel()
        queue.resume()

        assertFalse(next in queue.commands)
        assertNotSame(next, queue.current)
    }

    @Test
    fun anActorEntersFromTheSideBehindItAndATargetPairsItsFirstOffsetWithDirectionTwo() {
        val actor = yardActor()
        actor.direction = 2
        // Facing 2, the actor is placed at or beyond viewport side 1; facing 1, at or beyond side
        // 2.
        actor.placeAtEdge()
        assertTrue(actor.worldX <= actor.getViewportSideWorldX(1))
        actor.direction = 1
        actor.placeAtEdge()
        assertTrue(actor.worldX >= actor.getViewportSideWorldX(2))

        // Node 2 sits at x 300: direction 2 pairs with the first offset, 300 - 20 = 280, and
        // direction 1 with the second, 300 + 20 = 320.
        val target = ArenaTarget(2).apply { offsets = arrayOf(-20f, 20f) }
        target.direction = 2
        assertEquals(Pair(280f, 2), target.resolvePosition(actor))
        target.direction = 1
        assertEquals(Pair(320f, 1), target.resolvePosition(actor))
    }

    @Test
    fun theSceneStateKeepsPersistentEventsForLateListenersAndDropsDoneOnes() {
        // The scene state of a fresh Yard, used without a landscape.
        val state = Yard().sceneState
        val heard = ArrayList<String>()
        val bench = object : ArenaScript("bench"), EventDispatcher.Listener {
            override fun onEvent(event: Any) {
                heard.add("bench:" + (event as EventDispatcher.Event).type)
            }
        }
        val late = EventDispatcher.Listener { heard.add("late:" + (it as EventDispatcher.Event).type) }

        state.addListener("sit", bench)
        // The bench dispatches the event itself and hears nothing back; being persistent, the
        // event is kept for listeners added later.
        state.dispatch(EventDispatcher.Event("sit", bench, isPersistent = true))
        assertEquals(emptyList<String>(), heard)
        // Adding a listener after a persistent event hands it that event at once.
        state.addListener("sit", late)
        assertEquals(listOf("late:sit"), heard)

        state.addListener("bark", late)
        // The late listener hears only one of the two bark dispatches: the first is marked done
        // before the looper advances, while the second is left for 500 ms.
        state.dispatch(EventDispatcher.Event("bark", null), 300)
        assertTrue(state.hasActiveEvent("bark"))
        state.markDone("bark")
        state.markDone("sit")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(state.hasActiveEvent("bark"))
        assertFalse(state.hasActiveEvent("sit"))
        state.dispatch(EventDispatcher.Event("bark", null), 300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("late:sit", "late:bark"), heard)
    }

    @Test
    fun aLateListenerMayMarkDoneThePersistentEventItIsHanded() {
        val state = Yard().sceneState
        // Dispatched before any listener, so it waits as a persistent event.
        state.dispatch(EventDispatcher.Event("sit", null, isPersistent = true))
        val heard = ArrayList<String>()
        // The listener marks the event done while it is being handed the event, and the test
        // expects no active sit afterwards.
        state.addListener("sit", EventDispatcher.Listener {
            heard.add((it as EventDispatcher.Event).type)
            state.markDone("sit")
        })
        assertEquals(listOf("sit"), heard)
        assertFalse(state.hasActiveEvent("sit"))
    }
}
