/*
 * Drives a single bug. On entry it places the actor beyond the viewport behind its facing, at a
 * random depth and height. On each think step it queues a fly loop followed, by chance, by a turn
 * or a grass-eating sequence. If the flight ends because the bug went offscreen, a GoneCommand is
 * queued.
 */
package yo.nativeland.village.bug

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.core.util.NameList
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.commands.GoneCommand

class BugWalker : BugBase() {
    private var speed2 = baseSpeed.middle
    private val groundY: Float
        private get() = arena.getMap().grassLine.offset - arena.getMap().grassOffset
    private val isNearGround: Boolean
        /**
         * Near ground means worldZ lies from 100 below groundY up to groundY itself.
         */
        private get() = bug.worldZ <= groundY && bug.worldZ >= groundY - 100f

    override fun onThinkStep() {
        val onGround = isNearGround
        // Near the ground a bug eats half the time, and a bug that is not eating turns with chance
        // 0.3. So from the ground about 15% of steps turn, and in the air 30% do.
        var doEat = if (!onGround) false else Random.nextFloat() < 0.5f
        val doTurn = if (doEat) false else Random.nextFloat() < turnChance
        // Eating or turning stops the flight after a fixed distance
        var trailPoint = if (doEat || doTurn) 100f else Float.NaN
        var flyCommand = FlyLoop(speed2)
        flyCommand.setThreshold(trailPoint)
        flyCommand.finishEvent.listen { if (flyCommand.exitReason == "offscreen") addCommand(GoneCommand()) }
        addCommand(flyCommand)
        if (doTurn) {
            addCommand(SimpleAnimationCommand("turn"))
            enqueueCallback {
                actor.direction = AngleUtil.flip(actor.direction)
            }
            return
        }
        if (doEat) {
            addCommand(SimpleAnimationCommand("grass_down"))
            addCommand(SimpleAnimationCommand(RandomUtils.requireRandomElement(grassIdleNames)))
            addCommand(SimpleAnimationCommand("grass_up"))
        }
    }

    override fun doDispose() {
        bug.dispose()
    }

    override fun onEnterHook() {
        bug.name = "bug"
        bug.showActor()
        val moveZ = FloatRange(groundY - 300f, arena.getMap().grassLine.offset + 100f)
        bug.worldY = -70f
        bug.worldZ = moveZ.pick()
        bug.direction = AngleUtil.randomDirection()
        // Bugs set deeper than 100 below groundY are also moved up to 300 further negative in
        // worldY.
        if (bug.worldZ < groundY - 100f) {
            bug.worldY = bug.worldY - Random.nextFloat() * 300f
        }
        speed2 = RandomUtils.randomFloatIn(baseSpeed)
        // Starts past the viewport edge opposite its direction, then a further 0 to 450 back, so
        // it flies into view.
        bug.worldX =
            arenaActor.getOffViewportWorldX(
                AngleUtil.flip(actor.direction)
            ) - AngleUtil.sign(actor.direction) * 450f * Random.nextFloat()
    }

    companion object {
        /**
         * Minimum and maximum are equal, so every bug gets speed 0.13.
         */
        private val baseSpeed = FloatRange(0.13f, 0.13f)
        private const val turnChance = 0.3f
        private val grassIdleNames: Array<String> = NameList.generate("grass_idle", 2, 1)
    }
}
