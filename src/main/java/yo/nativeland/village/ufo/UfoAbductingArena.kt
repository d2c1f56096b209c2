/*
 * The UFO's own arena script, shared by abduction and release. On entry it enters the going
 * activity, starts the UFO off view and brings it to targetHeight, then plays "fly/end". While
 * both actors stay in the activity each think step loops "fly/idle"; otherwise GoneCommand ends
 * it. The activity's thinkingA adds the start, loop and end animations to this script.
 */
package yo.nativeland.village.ufo

import rs.lib.mp.animator.EaseOutCubic
import rs.lib.mp.math.Vec3
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.nativeland.village.commands.GoneCommand

class UfoAbductingArena(
    private val partner: ArenaActor,
    private val activityId: String,
    private val targetHeight: Float
) : UfoArena("ufo_abducting") {
    companion object {

    }

    override fun onThinkStep() {

        if(ufo.isActivityActive(activityId) && partner.isActivityActive(activityId)) {
            addPlayAnimation("fly/idle")
            return
        }

        addCommand(GoneCommand())
    }

    override fun onEnterHook() {
        // Callers set the UFO's goingActivity to this id before starting the script.
        require(ufo.goingActivity == activityId)
        ufo.enterGoingActivity()
        if (!ufo.isShown) {
            clearTrack2()
        }
        ufo.worldY = arenaActor.getOffViewportWorldY(3)
        // If the off-view start is already past the target, the UFO is put at the target;
        // otherwise a reversed UfoRandomTextCommand eases it down to (worldX, targetHeight,
        // worldZ).
        if (ufo.worldY > targetHeight) {
            ufo.worldY = targetHeight
        } else {
            val f = UfoRandomTextCommand(0.5f)
            f.reverse = true
            f.targetPos = Vec3(ufo.worldX, targetHeight, ufo.worldZ)
            f.easing = EaseOutCubic()
            addCommand(f)
        }
        addPlayAnimation("fly/end")
    }
}
