/*
 * Builds the chain of pose-change animations that takes the dog from its recorded pose to
 * targetPose, queues them at the front of the actor's command queue and then ends at once. setup
 * compares poses by AnimalPose's declared order: a rising move steps through sit and lie variants,
 * and a falling move steps back up. Each step updates the local currentPose so that later blocks
 * continue from it. A closing callback writes targetPose onto the Dog only after all queued
 * animations have run.
 */
package yo.nativeland.village.dog

import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.CallbackCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.animal.AnimalPose

class DogChangePose(private val targetPose: AnimalPose) : Command() {

    override val name3: String get() {
        return "DogChangePose"
    }

    override fun setup() {
        var currentPose = getDogScript().pose
        // An equal pose queues nothing, not even the closing callback.
        if (currentPose == targetPose) {
            finish2()
            return
        }
        var list = mutableListOf<Command>()
        // Example, STAND to LIE_SIDE: the first block adds stand_to_sit (currentPose SIT) and the
        // second adds sit_to_rest (currentPose LIE_SIDE). The LIE and LIE_SIDE blocks then add
        // nothing, so the queue is stand_to_sit, sit_to_rest and the callback.
        if (currentPose < targetPose) {
            // transitions towards lie
            if(currentPose == AnimalPose.STAND) {
                when (targetPose) {
                    AnimalPose.LIE_ON_PAWS -> {
                        list.add(PlayAnimationCommand("pose_change/stand_to_on_paws"))
                        currentPose = AnimalPose.LIE_ON_PAWS
                    }
                    AnimalPose.LIE -> {
                        list.add(PlayAnimationCommand("pose_change/stand_to_lie"))
                        currentPose = AnimalPose.LIE
                    }
                    else -> {
                        list.add(PlayAnimationCommand("pose_change/stand_to_sit"))
                        currentPose = AnimalPose.SIT
                    }
                }
            }
            // This block also continues from the STAND block above. In its else branch only
            // targets ordered at or after LIE get sit_to_lie, so a SIT target stops here.
            if(currentPose <= AnimalPose.SIT) {
                when (targetPose) {
                    AnimalPose.LIE_ON_PAWS -> {
                        list.add(PlayAnimationCommand("pose_change/sit_to_on_paws"))
                        currentPose = AnimalPose.LIE_ON_PAWS
                    }
                    AnimalPose.LIE_SIDE -> {
                        list.add(PlayAnimationCommand("pose_change/sit_to_rest"))
                        currentPose = AnimalPose.LIE_SIDE
                    }
                    else -> {
                        if (targetPose >= AnimalPose.LIE) {
                            list.add(PlayAnimationCommand("pose_change/sit_to_lie"))
                            currentPose = AnimalPose.LIE
                        }
                    }
                }
            }
            if (currentPose == AnimalPose.LIE) {
                if (targetPose >= AnimalPose.LIE_SIDE) {
                    list.add(SimpleAnimationCommand("pose_change/lie_to_rest"))
                    currentPose = AnimalPose.LIE_SIDE
                } else if (targetPose == AnimalPose.LIE_ON_PAWS) {
                    list.add(SimpleAnimationCommand("pose_change/lie_to_on_paws"))
                    currentPose = AnimalPose.LIE_ON_PAWS
                }
            }
            if(currentPose == AnimalPose.LIE_SIDE) {
                if (targetPose == AnimalPose.LIE_BACK) {
                    list.add(SimpleAnimationCommand("pose_change/rest_to_back"))
                }
            }
        } else if (currentPose > targetPose) {
            // The first chain brings LIE_ON_PAWS, LIE_SIDE or LIE_BACK back toward LIE. The blocks
            // below then rise to SIT and STAND from whatever pose was reached.
            if (currentPose == AnimalPose.LIE_ON_PAWS) {
                if (targetPose == AnimalPose.LIE) {
                    list.add(SimpleAnimationCommand("pose_change/on_paws_to_lie"))
                    currentPose = AnimalPose.LIE
                }
            } else if (currentPose == AnimalPose.LIE_SIDE) {
                if (targetPose <= AnimalPose.LIE) {
                    list.add(SimpleAnimationCommand("pose_change/rest_to_lie"))
                    currentPose = AnimalPose.LIE
                }
            }  else if (currentPose == AnimalPose.LIE_BACK) {
                if (targetPose <= AnimalPose.LIE_SIDE) {
                    list.add(SimpleAnimationCommand("pose_change/back_to_rest"))
                    currentPose = AnimalPose.LIE_SIDE
                }
                if (targetPose == AnimalPose.LIE) {
                    list.add(SimpleAnimationCommand("pose_change/rest_to_lie"))
                    currentPose = AnimalPose.LIE
                }
            }
            // currentPose becomes SIT even when none of the three animations matched, so the STAND
            // step below then falls to sit_to_stand.
            if (targetPose <= AnimalPose.SIT) {
                if (currentPose == AnimalPose.LIE_ON_PAWS) {
                    list.add(PlayAnimationCommand("pose_change/on_paws_to_sit"))
                } else if (currentPose == AnimalPose.LIE_SIDE) {
                    list.add(PlayAnimationCommand("pose_change/rest_to_sit"))
                } else if (currentPose == AnimalPose.LIE) {
                    list.add(PlayAnimationCommand("pose_change/lie_to_sit"))
                }
                currentPose = AnimalPose.SIT
            }
            if (targetPose == AnimalPose.STAND) {
                if (currentPose == AnimalPose.LIE_ON_PAWS) {
                    list.add(PlayAnimationCommand("pose_change/on_paws_to_stand"))
                } else if (currentPose == AnimalPose.LIE) {
                    list.add(PlayAnimationCommand("pose_change/lie_to_stand"))
                } else {
                    list.add(PlayAnimationCommand("pose_change/sit_to_stand"))
                }
            }
        }
        // Because a queued callback records the pose, reading the Dog's pose before the animations
        // finish still gives the old pose.
        list.add(CallbackCommand {
            getDogScript().pose = targetPose
        })
        // Index 0 plays the transition ahead of anything already waiting in the queue. This
        // command then finishes straight away, and the queued commands do the work.
        state2.commandQueue.addAllAt(0, list)
        finish2()
    }

    /**
     * Requires the state's arena actor to be a Dog; otherwise the cast throws ClassCastException.
     */
    fun getDogScript(): Dog {
        return state2.arenaActor as Dog
    }
}
