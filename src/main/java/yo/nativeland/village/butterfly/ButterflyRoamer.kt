package yo.nativeland.village.butterfly

import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.core.util.StringArrayUtil
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.butterfly.ButterflyActor.ButterflyType
import yo.nativeland.village.commands.GoneCommand

class ButterflyRoamer : ButterflyActorBase() {
    private var flightSpeed = speedRange.start

    /**
     * Each think step queues one flight leg, followed by either a turn or a grass visit. Never
     * both, since a flip requires no grass visit.
     */
    override fun onThinkStep() {
        val isFlyRange = isInFlyRange()
        // Fireflies never land in the grass, and other types only try when inside the fly band.
        val isGrassVisitNeeded = isFlyRange && butterfly.type != ButterflyType.FIREFLY && kotlin.random.Random.nextFloat() < 0.5f
        val isFlipNeeded = !isGrassVisitNeeded && kotlin.random.Random.nextFloat() < 0.5f

        // When a turn or landing follows, the leg stops after 100 units. Otherwise NaN leaves it
        // unlimited.
        val max = if (isGrassVisitNeeded || isFlipNeeded) 100f else Float.NaN
        val flyLoop = FlyLoop(flightSpeed)
        flyLoop.setMaxDistance(max)
        flyLoop.finishEvent.listen {
            // A leg that ends by leaving the screen removes the butterfly.
            onOffscreenCommand(
                flyLoop,
                this,
                flyLoop
            )
        }
        addCommand(flyLoop)
        if (isFlipNeeded) {
            addCommand(SimpleAnimationCommand("turn"))
            // The direction flips only after the turn animation has played. The return skips the
            // grass visit.
            enqueueCallback { flipDirection(this, it) }
            return
        }
        if (isGrassVisitNeeded) {
            addCommand(SimpleAnimationCommand("grass_down"))
            val prefix = RandomUtils.randomElement(grassIdlePrefixes)
            addCommand(SimpleAnimationCommand(prefix))
            addCommand(SimpleAnimationCommand("grass_up"))
        }
    }

    override fun doDispose() {
        butterfly.dispose()
    }

    private fun getFlyCeiling(): Float {
        // The fly band runs from this ceiling down to 100 below it.
        return villageArena.map.grassLine.z - villageArena.map.grassOffset
    }

    override fun onEnterHook() {
        butterfly.name = "butterfly"
        butterfly.prepareSpawn()
        butterfly.applySkin()
        // Spawn height runs from 300 below the ceiling to 100 above the grass line.
        val pos = FloatRange(getFlyCeiling() - 300f, villageArena.map.grassLine.z + 100f)
        butterfly.worldY = -70f
        butterfly.worldZ = pos.randomValue()
        butterfly.direction = AngleUtil.randomDirection()
        // Butterflies spawned more than 100 below the ceiling are moved back by up to 300, giving
        // worldY from -370 to -70.
        if (butterfly.worldZ < getFlyCeiling() - 100f) {
            butterfly.worldY -= kotlin.random.Random.nextFloat() * 300f
        }
        // speedRange is 0.1 to 0.1, so speed is 0.1, and 0.03 for fireflies.
        flightSpeed = RandomUtils.randomFloatIn(speedRange)
        if (butterfly.type == ButterflyType.FIREFLY) {
            flightSpeed *= fireflySpeedScale
        }

        // Start just outside the viewport on the side opposite to the flight direction
        butterfly.worldX = arenaActor.getOffViewportWorldX(AngleUtil.oppositeDirection(actor.direction)) -
                AngleUtil.directionSign(actor.direction) * 200f * kotlin.random.Random.nextFloat()
    }

    private fun isInFlyRange(): Boolean {
        return butterfly.worldZ <= getFlyCeiling() && butterfly.worldZ >= getFlyCeiling() - 100f
    }

    private fun onOffscreenCommand(
        flyLoop: FlyLoop,
        roamer: ButterflyRoamer,
        command: Command
    ) {
        if (flyLoop.exitReason == "offscreen") {
            roamer.addCommand(GoneCommand())
        }
    }

    private fun flipDirection(
        roamer: ButterflyRoamer,
        it: Script
    ) {
        roamer.actor.direction = AngleUtil.oppositeDirection(roamer.actor.direction)
    }

    companion object {
        private val speedRange = FloatRange(0.1f, 0.1f)
        private val fireflySpeedScale = 0.3f
        private val grassIdlePrefixes = StringArrayUtil.makeNames("grass_idle", 2, 1)
    }
}
