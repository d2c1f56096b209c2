/*
 * Manages a flock of one rooster plus three or four hens in the arena container. The actors are
 * built once, at construction. refreshState decides at random whether the flock is active. If it
 * is, each actor loads asynchronously, gets a ScriptChicken and is scattered to one shared node.
 * Once every load finishes, the repeating timer starts; when inactive it starts at once. The timer
 * alternates between a "show" and a "hide" phase, which re-attach chickens and restart grazing.
 * pause detaches actors and stops the timer, while dispose also destroys them and blocks any later
 * restart through startLoop.
 */
package yo.nativeland.village.chicken

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.event.EventListener
import rs.core.task.CompositeTask
import rs.core.time.RsTimer
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageLandscape

class ChickenFlock(
    private val arena: ArenaLandscape,
) {
    private var disposed = false
    private var active = false
    private val timer = RsTimer(600000)
    /**
     * nextInt's upper bound is exclusive, so this is 3 or 4 hens. With the rooster that makes 4 or
     * 5 actors, which fits the five entries used by placeChickens.
     */
    private val chickenCount = Random.nextInt(3, 5)
    /**
     * Nav node indices; refreshState picks one per activation, and every chicken scatters to and
     * grazes around that same node.
     */
    private val scatterIndices = listOf(25, 34, 5)
    private var chickens: MutableList<SkeletonActor> = ArrayList()
    /**
     * Initialized before the init block runs, so the rooster is always element 0 of chickens,
     * which placeChicken relies on.
     */
    private val roosterActor = createChicken("rooster")

    init {
        chickens.add(roosterActor)
        for (i in 0 until chickenCount) {
            chickens.add(createChicken("chicken"))
        }
    }

    private val container get() = arena.container

    private val landscape get() = arena.landscape as VillageLandscape

    private val isDaylight get() = !landscape.context.sky.isNight()

    private fun startLoop() {
        // Async loads may still finish after dispose, so this keeps a disposed flock from rearming
        // its timer.
        if (disposed) return
        setUpTimer()
    }

    private fun createChicken(atlasPages: String): Chicken {
        val chicken = Chicken(arena)
        chicken.setAtlasPages(arrayOf("$atlasPages.skel"))
        chicken.rooster = atlasPages == "rooster"
        container.addChild(chicken)
        return chicken
    }

    fun pause() {
        // Listeners are removed before stopping, so that a tick already in flight cannot re-add
        // actors that were just detached.
        timer.tickEvent.removeAll()
        timer.stop()
        for (actor in chickens) {
            if (actor.isDisposed) continue
            actor.removeFromParent()
        }
    }

    fun dispose() {
        disposed = true
        timer.tickEvent.removeAll()
        timer.stop()
        for (actor in chickens) {
            if (actor.isDisposed) continue
            actor.dispose()
        }
        chickens.clear()
    }

    /**
     * Requires that every actor already runs a ScriptChicken, as attached by scriptAndScatter; the
     * unchecked cast fails otherwise.
     */
    fun forEachScript(action: (ScriptChicken) -> Unit) {
        for (actor in chickens) {
            action(actor.script as ScriptChicken)
        }
    }

    fun refreshState() {
        // There is a 50% chance of activity, and debug builds are always active.
        active = Random.nextFloat() < 0.5f || CoreConfig.debug
        if (active) {
            val seq = scatterIndices.random(Random)
            val task = CompositeTask()
            task.isWatcher = true
            // Runs once all the per-actor load tasks added below have finished, so the timer
            // starts only after every chicken is scripted and placed.
            task.onFinishCallbackFun = { startLoop() }
            for (actor in chickens) {
                task.addOrNot(actor.loadAsync { scriptAndScatter(actor, seq, it) })
            }
            return
        }
        startLoop()
    }

    val roosterTask: CompositeTask?
        get() = roosterActor.loadAsync()

    fun runAllTo(index: Int) {
        // Only chickens within 100 units of this walk-path node react: they run to it and then
        // peck for 20 to 25 seconds.
        val trackPoint = arena.getWalkPath().getNode(index).position
        forEachScript { runToIfNear(trackPoint, 100f, index, it) }
    }

    fun updateWander() {
        if (!active) return
        for (actor in chickens) {
            // A nullable cast with continue skips actors whose script has not been attached yet.
            val script = actor.script as ScriptChicken? ?: continue
            if (isDaylight) {
                if (script.isAtGrazeSpot) {
                    // By day, a chicken idling at its graze node gets a 20 to 28 second countdown,
                    // after which ScriptChicken.doTick makes it run away.
                    script.setDelay(Random.nextInt(20000, 28000))
                }
            } else if (script.isRunning) {
                // At night, a chicken that is running is called back to graze around node 25.
                script.graze(25)
            }
        }
    }

    fun placeChickens(pos: Point2) {
        // Each entry gives the offset, facing direction and animation frame for the actor at the
        // same index; index 0 is the rooster.
        val distrib = arrayOf(
            Waypoint(-70f, -30f, 1, 34),
            Waypoint(20f, 0f, 1, 12),
            Waypoint(-30f, 25f, 2, 12),
            Waypoint(48f, 25f, 2, 12),
            Waypoint(50f, -35f, 1, 12),
        )
        for ((index, actor) in chickens.withIndex()) {
            actor.loadAsync { placeChicken(index, distrib, pos, it) }
        }
    }

    private fun placeChicken(index: Int, distrib: Array<Waypoint>, pos: Point2, actor: SkeletonActor) {
        actor.isVisible = true
        val rooster = index == 0
        val chickInfo = distrib[index]
        actor.setAnimationFrame(if (rooster) "idle/crou" else "peck/default", chickInfo.animation)
        actor.direction = chickInfo.direction
        // The += adds the target position and offset to the actor's current world position rather
        // than replacing it.
        actor.worldX += pos.data[0] + chickInfo.offsetX
        actor.worldZ += pos.data[1] + chickInfo.offsetY
    }

    /**
     * The script is attached first, so scatter and graze can use its nav and command queue; the
     * chicken is teleported to the node and then starts grazing there.
     */
    private fun scriptAndScatter(actor: SkeletonActor, seq: Int, it: SkeletonActor) {
        val script = ScriptChicken()
        actor.runScript(script)
        script.scatter(seq)
        script.graze(seq)
    }

    private fun runToIfNear(trackPoint: Point2, distance: Float, index: Int, it: ScriptChicken) {
        val diff = it.positionRelativeToOrigin.subtract(trackPoint)
        // Squared distances avoid a square root. With distance 100 the limit is 10000, so a
        // difference of (60, 80) gives 3600 + 6400 = 10000 and still qualifies.
        if (diff.data[0] * diff.data[0] + diff.data[1] * diff.data[1] <= distance * distance) {
            it.runTo(index)
            it.addCommand(it.PeckCommand(Random.nextInt(20000, 25000)))
        }
    }

    /**
     * The timer is built with 600000 ms, so the first tick runs in the "show" phase. That tick
     * re-attaches active chickens and arms a runaway delay under 500 ms for idle ones, then
     * switches to "hide" and calls setDelay(420000). A "hide" tick re-attaches the chickens and
     * sends them grazing only at night, flipping back to "show". By day it stays in "hide" and
     * calls setDelay(600000).
     */
    private fun setUpTimer() {
        timer.tag = "show"
        timer.tickEvent.removeAll()
        timer.tickEvent.add(object : EventListener<RsTimer> {
            override fun onEvent(value: RsTimer) {
                val daylight = !landscape.context.sky.isNight()
                // For an inactive flock the list is empty, so ticks only advance the phase tag.
                val list = if (active) chickens else emptyList()
                if (timer.tag == "show") {
                    for (actor in list) {
                        val script = actor.script as ScriptChicken
                        actor.loadAsync {
                            container.addChild(actor)
                            if (!script.isRunning) script.setDelay(Random.nextInt(500))
                        }
                    }
                    timer.tag = "hide"
                    timer.setDelay(420000L)
                } else {
                    if (!daylight) {
                        for (actor in list) {
                            val script = actor.script as ScriptChicken
                            actor.loadAsync {
                                container.addChild(actor)
                                script.graze(25)
                            }
                        }
                        timer.tag = "show"
                    }
                    timer.setDelay(600000L)
                }
            }
        })
        timer.start()
    }

    /**
     * Describes a starting pose relative to the position passed to placeChickens.
     */
    private class Waypoint(
        val offsetX: Float,
        val offsetY: Float,
        val direction: Int,
        val animation: Int,
    )
}
