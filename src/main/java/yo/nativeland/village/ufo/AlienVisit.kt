/*
 * Scripts a UFO visit in which the craft enters from off-screen at depth 2000, eases 30% of the
 * way across, plays its landing, alien open, idle, close and takeoff animations, and then departs.
 * buildArena queues these commands in order. addUfo is queued as a callback after the takeoff
 * animation, and when it runs it adds the departure movement command.
 */
package yo.nativeland.village.ufo

import kotlin.random.Random
import rs.core.AngleUtil
import rs.lib.mp.animator.EaseInCubic
import rs.lib.mp.animator.EaseOutCubic
import rs.lib.mp.math.Vec3
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand

class AlienVisit : UfoArena("alien_visit") {
    override fun buildArena() {
        clearTrack2()
        val vcam = actor.requireProjector()
        actor.worldZ = 2000f
        // Screen y of 1200 is converted to a world y at depth 2000, so the height on screen stays
        // fixed whatever the projection.
        actor.worldY = vcam.screenToWorldY(1200f, actor.worldZ)
        actor.direction = AngleUtil.randomDirection()
        // The craft starts just outside the view on the side it flies away from.
        actor.worldX = arenaActor.getOffViewportWorldX(AngleUtil.opposite(actor.direction))
        val off = arenaActor.getOffViewportWorldX(actor.direction)
        // For example, a start of -1000 and an exit edge of 1000 give -1000 + 2000 * 0.3 = -400.
        val targetX: Float = actor.worldX + (off - actor.worldX) * 0.3F
        val x: Float = targetX
        var command: UfoRandomTextCommand = UfoRandomTextCommand(2.5f)
        command.targetPos = Vec3(x, actor.worldY, actor.worldZ)
        command.easing = EaseOutCubic()
        addCommand(command)
        addCommand(SimpleAnimationCommand("fly/end"))
        addCommand(SimpleAnimationCommand("alien/open"))
        addCommand(SimpleAnimationCommand("alien/idle"))
        addCommand(SimpleAnimationCommand("alien/close"))
        addCommand(SimpleAnimationCommand("fly/start"))
        enqueueCallback { addUfo(this, it) }
        addCommand(FinishCommand())
    }

    companion object {
        @JvmStatic
        private fun addUfo(alienVisit: AlienVisit, it: Script) {
            var ufoAddCommand: UfoRandomTextCommand = UfoRandomTextCommand(2.5f)
            var direction: Vec3 = Vec3(
                AngleUtil.sign(alienVisit.actor.direction),
                (Random.nextFloat() - 0.5f) * 0.1f,
                0.0f
            )
            // Half the time the craft keeps its heading with a vertical jitter within ±0.05. A
            // quarter of the time it reverses horizontally. The last quarter it drops straight
            // down (y = -1).
            if (Random.nextFloat() < 0.5f) {
                direction = Vec3(
                    AngleUtil.sign(AngleUtil.opposite(alienVisit.actor.direction)),
                    0.0f,
                    0.0f
                )
                if (Random.nextFloat() < 0.5f) {
                    direction = Vec3(0.0f, -1.0f, 0.0f)
                }
            }
            // Only the direction is kept after normalizing; the 5000 duration and cubic ease-in
            // set the pace.
            ufoAddCommand.direction = direction.normalize()
            ufoAddCommand.easing = EaseInCubic()
            ufoAddCommand.duration = 5000f
            alienVisit.addCommand(ufoAddCommand)
        }
    }
}
