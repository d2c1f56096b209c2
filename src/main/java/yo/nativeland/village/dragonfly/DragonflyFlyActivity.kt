/*
 * Scripts one dragonfly pass across the view. doStart places the actor just outside the viewport
 * edge on the side its direction faces, then queues commands that run in order. Half the time, a
 * single trail loop and a stop animation come before the final trail flight. The queue ends with
 * GoneCommand, and doFinish disposes the actor.
 */
package yo.nativeland.village.dragonfly

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.core.util.NameUtil
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.commands.GoneCommand
import yo.nativeland.village.flying.FlyingLoopCommand

/**
 * Flies a dragonfly across the viewport and inserts optional stop-and-go flights.
 */
class DragonflyFlyActivity : DragonflyBaseActivity() {
    private var flyProgress = .2f
    private var flyOffset = .2f

    override fun doFinish() {
        dragonfly.dispose()
    }

    override fun doStart() {
        dragonfly.name = "dragonfly"
        dragonfly.showActor()

        dragonfly.randomizeSkin()
        // Z is drawn from the 400 units just below the map's minimum Z, and Y is drawn from -100
        // to -200.
        val arenaMinZ = villageArena.getMap().zRange.min - 400f
        dragonfly.worldY = -100f - Random.nextFloat() * 100f
        dragonfly.worldZ = (arenaMinZ + Random.nextFloat() * 400f)
        // Direction 1 or 2 picks the side. X starts at that side's off-viewport position, shifted
        // by up to 200 against the direction sign.
        val dir = if (Random.nextBoolean()) 1 else 2
        dragonfly.direction = dir
        dragonfly.worldX =
            arenaActor.getOffViewportWorldX(AngleUtil.directionToSide(actor.direction)) - AngleUtil.directionToSign(actor.direction) * 200f * Random.nextFloat()


        // Both trail flights share one speed, drawn from 0.22 to 0.29.
        val speed = RandomUtils.randomFloat(speedRange)

        if (Random.nextFloat() < .5f) {
            val loop = TrailFlight(speed)
            // Each track event resets X relative to the off-viewport edge, using offset = speed ×
            // duration × 1000. With speed 0.25 and duration 2 the offset is 500, so X moves by
            // (50..150 − 500) × sign, which is −450 to −350 times the sign.
            loop.trackEvent.addListener {
                val duration = it.trackDuration
                val offset = speed * (duration * 1000L)
                dragonfly.worldX = (arenaActor.getOffViewportWorldX(AngleUtil.directionToSide(actor.direction))
                    + (Random.nextFloat() * 100f + 50f - offset) * AngleUtil.directionToSign(dragonfly.direction))

            }
            // A single loop lets the stop animation follow.
            loop.loopLimit = 1
            addCommand(loop)

            val command = SimpleAnimationCommand(RandomUtils.requireRandomElement(trailStopNames))
            command.onEntryCreated = {
                flyProgress = .2f
            }
            addCommand(command)
        }

        addCommand(TrailFlight(speed))
        addCommand(GoneCommand())
    }


    override fun doTick(dt: Long) {
    }

    /**
     * Each instance flies on track 0 and picks its own random trail_fly animation.
     */
    inner class TrailFlight(speed: Float) : FlyingLoopCommand(RandomUtils.requireRandomElement(trailFlyNames), speed) {
        init {
            trackIndex = 0
        }


        override fun setup() {
            super.setup()
            flyProgress = 1f
        }

    }

    companion object {
        private val speedRange = FloatRange(0.22f, 0.29f)
        private val trailStopNames = NameUtil.numberedNames("trail_stop_", 4, 1)
        private val trailFlyNames = NameUtil.numberedNames("trail_fly_", 2, 1)
    }
}
