package yo.nativeland.village.human

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaScript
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
            return this.state2.actor as HumanActor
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

    /**
     * The body track and door animation this home-in plays instead of the human's own pick (a
     * costume or a load the human carries in).
     */
    var animPair: Pair<String, String>? = null

    /**
     * Whether a door scene (the pig running out, grandma with the pan) may go with this home-in.
     */
    var leaveAllowed = true

    @JvmName("allowLeave")
    fun setLeaveAllowed(allowed: Boolean) {
        leaveAllowed = allowed
    }

    fun isSceneAllowed(): Boolean = leaveAllowed

    /** The pair set by the script ([animPair]); it replaces the human's own choice. */
    fun getForcedAnimations(): Pair<String, String>? = animPair

    /**
     * Seconds into the body track at which the human passes behind the door frame; NaN while the
     * track's own "door_open" event does it.
     */
    var pZTime = Float.NaN

    var duration: Float
        get() = pZTime
        set(value) {
            pZTime = value
        }

    val isFinished: Boolean
        get() = finished

    /** The script the command runs in: its track player, time factor and linked tracks. */
    val owner: ArenaScript
        get() = state2

    override fun setup() {
        onStepFinished()
    }

    /**
     * Starts the home-in: a subclass that plays its own tracks (and sets [pZTime]) overrides this
     * or [play].
     */
    open fun onStepFinished() {
        play()
    }

    /**
     * Once the body track has run [pZTime] seconds the human is behind the door; the command ends
     * when the track completes.
     */
    override fun update2(elapsed: Float) {
        if (pZTime.isNaN() || isFinished) return
        val entry = human.spineObject.state.getCurrent(0) ?: return
        if (entry.trackTime >= pZTime) {
            human.pseudoZ = 1219.0f
        }
        if (entry.isComplete) {
            finish2()
        }
    }

    /** Plays the human's homeIn track; the door follows the track's events. */
    open fun play() {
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
