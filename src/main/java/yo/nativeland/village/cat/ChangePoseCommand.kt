/*
 * Turns one pose change into a chain of pose_change clips, then a callback that stores the new
 * pose, and puts them at the head of the command queue. Poses are compared by order, so the chain
 * steps through STAND, SIT, LIE and LIE_BACK.
 */
package yo.nativeland.village.cat

import yo.lib.mp.gl.landscape.arena.command.CallbackCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.animal.AnimalPose

internal class ChangePoseCommand(private val targetPose: AnimalPose) : Command() {
    override val name3: String
        get() = "CatChangePose"

    val cat: Cat
        get() = state2.arenaActor as Cat

    override fun setup() {
        var pose = cat.pose
        if (pose == targetPose) {
            finish2()
            return
        }
        val commands = ArrayList<Command>()
        if (pose < targetPose) {
            if (pose == AnimalPose.STAND) {
                commands.add(SimpleAnimationCommand("pose_change/stand_to_sit"))
            }
            // Example: STAND to LIE_BACK queues stand_to_sit, sit_to_rest and rest_to_back. Here
            // pose still reads STAND, which the <= SIT test accepts.
            if (pose <= AnimalPose.SIT && targetPose >= AnimalPose.LIE) {
                commands.add(SimpleAnimationCommand("pose_change/sit_to_rest"))
                pose = AnimalPose.LIE
            }
            if (pose == AnimalPose.LIE && targetPose == AnimalPose.LIE_BACK) {
                commands.add(SimpleAnimationCommand("pose_change/rest_to_back"))
            }
        } else if (pose > targetPose) {
            if (pose == AnimalPose.LIE_BACK && targetPose <= AnimalPose.LIE) {
                commands.add(SimpleAnimationCommand("pose_change/back_to_rest"))
                pose = AnimalPose.LIE
            }
            if (pose == AnimalPose.LIE && targetPose <= AnimalPose.SIT) {
                commands.add(SimpleAnimationCommand("pose_change/rest_to_sit"))
            }
            if (pose >= AnimalPose.SIT && targetPose == AnimalPose.STAND) {
                commands.add(SimpleAnimationCommand("pose_change/sit_to_stand"))
            }
        }
        // cat.pose keeps its old value until every clip has played.
        commands.add(CallbackCommand {
            cat.pose = targetPose
        })
        // Inserting at index 0 runs the chain before anything already queued.
        state2.commandQueue.addAllAt(0, commands)
        finish2()
    }


}
