/*
 * Queues a single pass in which the UFO crosses the whole view at a random depth from 2000 to
 * 7000, from off-screen on one side to off-screen on the other, and then finishes.
 */
package yo.nativeland.village.ufo

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.random.RandomUtils
import rs.lib.mp.math.Vec3
import yo.lib.mp.gl.landscape.arena.FinishCommand

class UfoFlyThrough : UfoArena("ufo_fly_through") {
    override fun buildArena() {
        clearTrack2()
        val vcam = actor.requireProjector()
        var z = RandomUtils.randomFloatRange(2000f, 7000f)
        actor.worldZ = z
        // z is reused here as a screen y, so the craft appears between screen y 1050 and 1300.
        z = 1300f
        actor.worldY = vcam.screenToWorldY(
            z - RandomUtils.randomFloatRange(0f, 250f),
            actor.worldZ
        )
        actor.direction = AngleUtil.randomDirection()
        actor.worldX = arenaActor.getOffViewportWorldX(AngleUtil.opposite(actor.direction))
        val command: UfoRandomTextCommand = UfoRandomTextCommand(2.5f)
        var xDist: Float = arenaActor.getOffViewportWorldX(actor.direction)
        xDist -= actor.worldX
        // The vertical drift stays within ±400 against the full horizontal span and is normalized,
        // so it only tilts the path slightly.
        val direction: Vec3 = Vec3(
            xDist,
            (Random.nextFloat() - 0.5f) * 800f,
            0.0f
        )
        command.direction = direction.normalize()
        addCommand(command)
        addCommand(FinishCommand())
    }

    companion object
}
