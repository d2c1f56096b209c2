/*
 * Brings a human out of the village door: setup places them at the door, shows them, plays their
 * homeOut track on track 0 and drives the door controller from that track's listener. An optional
 * doorAnimation starts with the body track; otherwise only the track's door_open and door_close
 * events move the door. The listener is the only caller of finish2 here, and finishing resets
 * pseudoZ before the base Command ends.
 */
package yo.nativeland.village.human

import rs.lib.mp.geom.NavGraph
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.VillageArena
import yo.nativeland.village.controllers.DoorController

class HomeOutCommand : Command() {
    override val name3: String = commandName

    val controller: DoorController
        get() {
            return village.doorController
        }

    val human: HumanActor
        get() {
            return this.state2.actor as HumanActor
        }

    val placementBounds: NavGraph
        get() = human.arena.getWalkPath()

    val village: VillageArena
        get() = human.villageArena

    /**
     * The door animation that goes with this exit's body track (ScriptHuman.getHomeAnim), played
     * with it from the start; null leaves the door to the track's events.
     */
    var doorAnimation: String? = null

    /**
     * Sets pseudoZ back to NaN, undoing the value setup gave it, before the base Command finishes.
     */
    override fun finish2() {
        human.pseudoZ = Float.NaN
        super.finish2()
    }

    override fun setup() {
        // The x position comes from the door's nav node 2, while z is fixed, so only x
        // follows the arena shape.
        val exitPoint: Point2 = this.placementBounds.getNode(2).position
        human.direction = 2
        human.worldX = exitPoint.data[0]
        human.worldZ = 1090.0f
        human.pseudoZ = 1219.0f
        human.isVisible = true
        // checkNotNull throws IllegalStateException when the human has no HomeNames, so setup
        // cannot run for such a human.
        val homeNames = checkNotNull(human.homeNames)
        val spineTrackEntry = human.playTrack(0, homeNames.homeOut, false)
        // Started in the same call as the body track, scaled by the script's timeFactor, so door
        // and body begin together.
        doorAnimation?.let { controller.playAnimation(it, state2.timeFactor) }
        // Captured by the listener so finish2 runs at most once even if callbacks 3 and 4 both
        // arrive; the door reset above it still runs on each one.
        var trackDone = false
        spineTrackEntry.setListener { _: SpineAnimationState, index: Int, _: SpineTrackEntry, eventName: String ->
            when (index) {
                3, 4 -> {
                    if (!controller.isIdle()) {
                        controller.resetIdle()
                    }
                    if (!trackDone) {
                        trackDone = true
                        this.finish2()
                    }
                }
                5 -> if (eventName == "door_open") {
                    this.human.isVisible = true
                    controller.playOpen()
                } else if (eventName == "door_close") {
                    controller.playClose()
                }
            }
        }
    }

    companion object {
        private const val commandName = "newHomeOut"
    }
}
