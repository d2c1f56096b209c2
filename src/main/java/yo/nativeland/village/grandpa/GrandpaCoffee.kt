/*
 * Drives a grandpa's coffee break on a bench. On entry he is either spawned straight onto the
 * bench at nav node 34 plus benchOffset when flag 1 is set, or a sequence is queued: wait for the
 * door, leave home, walk and sit. Each think step then plays a weighted-random animation supplied
 * by the subclass until waitMillis has passed. After that it queues standing up, walking home,
 * waiting for the door, going in and finishing. The coffee home-out/in names are set on enter and
 * cleared on dispose.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.p
import rs.core.random.WeightedRandom
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.HomeInCommand
import yo.nativeland.village.human.HomeNames
import yo.nativeland.village.human.HomeOutCommand
import yo.nativeland.village.human.ScriptHuman

abstract class GrandpaCoffee(id: String) : ScriptHuman(id) {
    /**
     * Testing uses a fixed 15 s; otherwise a random value from 60 s up to, but excluding, 120 s.
     */
    private var waitMillis = if (CoreConfig.testing) 15000L else Random.nextLong(60000L, 120000L)

    protected abstract fun chooseAnimations(): Array<Pair<Float, String>>

    /**
     * X comes from the bench controller for this human and Y is always 65; a new Point2 is built
     * on each read.
     */
    val benchOffset: Point2 get() = Point2(villageArena.benchController.getActorOffset(human), 65f)

    override fun onEnterHook() {
        arenaActor.flipState = 1
        human.homeNames = HomeNames(
                "coffee/home_out",
                "coffee/home_in",
            )
        if (hasFlag(1)) {
            spawn(34, benchOffset)
        }
        else {
            val pProjection = actor.requireProjector()
            var s45benchGlobalPoint: Point2 = Point2(nav.getNode(34).position.plus(benchOffset))
            s45benchGlobalPoint = pProjection.worldToScreen(s45benchGlobalPoint)
            var s45spineGlobalPoint: Point2 = nav.getNode(2).position
            val spineBenchScreenPoint = Point2(
                pProjection.applyScale(
                    s45benchGlobalPoint.x, s45spineGlobalPoint.y
                ), pProjection.screenToWorldY(s45benchGlobalPoint.y, s45spineGlobalPoint.y)
            )
            var spineBenchDelta = spineBenchScreenPoint.minus(Point2(s45spineGlobalPoint.x, 0f))
            spineBenchDelta = spineBenchDelta.div(arenaActor.getProjectedScale())
            spineBenchDelta.y = -spineBenchDelta.y

            p("spineBenchDelta=$spineBenchDelta")
            addCommand(WaitDoorCommand())
            // Runs between the door wait and HomeOutCommand, so the callback sees the door state
            // the wait command ends in.
            enqueueCallback { prepareSpawn() }
            addCommand(HomeOutCommand())
            enqueueCallback {
                human.clearAllTracks()
                human.direction = 1
            }
            addPlayAnimation("coffee/walk_to_bench") //Walking to the bench
            enqueueCallback {
                // Snaps the actor onto the bench point before sitting, so the sit animation starts
                // from the exact bench position and not wherever the walk animation ended.
                arenaActor.worldPositionXZ = nav.getNode(34).position.plus(benchOffset)
            }
            addPlayAnimation("coffee/sit") //sitting on the bench
        }
    }

    override fun doDispose() {
        super.doDispose()
        human.homeNames = null
    }

    override fun onThinkStep() {
        if (elapsedMillis > waitMillis) {
            // Re-snaps to the bench before standing, then moves to node 2 before walking home, so
            // each animation starts at its expected anchor.
            arenaActor.worldPositionXZ = nav.getNode(34).position.plus(benchOffset)
            human.direction = 1
            addPlayAnimation("coffee/stand")
            enqueueCallback {
                human.direction = 2
                arenaActor.worldPositionXZ = nav.getNode(2).position
            }
            addPlayAnimation("coffee/walk_to_home")
            addCommand(WaitDoorCommand())
            addCommand(HomeInCommand())
            addCommand(FinishCommand())
        } else {
            // Each pair is weight then name; for example, weights 3 and 1 give the first name
            // about three picks in four.
            val anim = WeightedRandom(
                *chooseAnimations()
            ).next() as String
            addPlayAnimation(anim)
        }
    }

    override fun canMove(): Boolean {
        // Any precipitation blocks this activity, whatever the other weather.
        return !weatherModel.hasPrecipitation()
    }

    companion object
}
