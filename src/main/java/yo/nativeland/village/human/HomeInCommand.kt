package yo.nativeland.village.human

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.VillageArena
import yo.nativeland.village.controllers.DoorController

/**
 * Plays the human's homeIn track and drives the shared door controller from the track's events.
 */
open class HomeInCommand : Command() {
    override val name3: String = commandName

    val controller: DoorController
        get() {
            return village.doorController
        }

    val human: HumanActor
        get() {
            return this.state2.getActor() as HumanActor
        }

    val village: VillageArena
        get() = human.villageArena

    /**
     * exited() and the pseudoZ reset run before the base finish2.
     */
    override fun finish2() {
        human.exited()
        // Undoes the pseudoZ set on "door_open".
        human.pseudoZ = Float.NaN
        super.finish2()
    }

    override fun setup() {
        // Throws IllegalStateException before any track plays if the human has no homeNames.
        val homeNames = checkNotNull(human.homeNames)
        val spineTrackEntry = human.playTrack(0, homeNames.homeIn, false)
        spineTrackEntry.setListener { _: SpineAnimationState, index: Int, _: SpineTrackEntry, eventName: String ->
            when (index) {
                // Both 3 and 4 can arrive; the isFinished check keeps finish2 to a single run.
                3, 4 -> {
                    if (!this.isFinished) {
                        if (!controller.isIdle()) {
                            controller.resetIdle()
                        }
                        this.finish2()
                    }
                }
                // Only these two event names at index 5 act; any other name is ignored.
                5 -> if (eventName == "door_open") {
                    this.human.pseudoZ = 1219.0f
                    controller.playOpen()
                } else if (eventName == "door_close") {
                    controller.playClose()
                }
            }
        }
    }

    companion object {
        private const val commandName = "newHomeIn"
    }
}
