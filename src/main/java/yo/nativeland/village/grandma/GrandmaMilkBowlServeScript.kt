/*
 * Walks grandma out to place the milk bowl, or back to collect it, depending on mode. Entering
 * checks that no bowl scene is active, marks one active and makes sure the bowl exists. It then
 * queues waiting for the door, spawning, the bowl animation and exiting, in that order; doFinish
 * clears the active mark. MilkBowlCommand pins grandma at a fixed spot, plays bowl_milk/<mode>
 * alongside the door's matching animation, and ends on listener type 3.
 */
package yo.nativeland.village.grandma

import rs.core.mpLog
import yo.nativeland.village.MilkBowl
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.ScriptHuman
import yo.lib.mp.gl.landscape.arena.command.Command

class GrandmaMilkBowlServeScript(val mode: String) : GrandmaBase("grandma_milk_bowl_serve") {
    private val milkBowl: MilkBowl
        get() = villageArena.milkBowl

    override fun onEnterHook() {
        // Throws if a bowl scene is already running, so two serve scripts cannot overlap.
        check(!milkBowl.isActive())
        milkBowl.setActive(true)
        mpLog("ScriptGrandmaMilkBowlServe.doStart()")
        milkBowl.getOrCreateBowl()
        addCommand(WaitDoorCommand())
        addCommand(ScriptHuman.SpawnCommand())
        addCommand(MilkBowlCommand())
        addCommand(ExitCommand())
    }

    override fun doFinish() {
        super.doFinish()
        mpLog("ScriptGrandmaMilkBowlServe.doFinish()")
        milkBowl.setActive(false)
    }

    /**
     * Left empty because progress comes only from the queued commands.
     */
    override fun onThinkStep() {
    }

    inner class MilkBowlCommand : Command() {
        private val bowlAnimName = "home_milk_bowl_$mode"

        override val name3: String
            get() = bowlAnimName

        override fun setup() {
            human.direction = 2
            actor.worldX = 0f
            actor.worldZ = 1219f
            actor.isVisible = true
            val t = checkNotNull(animationTracks.playAnimation(0, "bowl_milk/$mode", false, false))
            // Type 3 finishes the command. Type 5 events named on or off either preload the bowl
            // when taking it out, or restore the milk attachment and dispose of the bowl when
            // taking it in.
            t.setListener { _, type, _, eventName ->
                when (type) {
                    3 -> finish()
                    5 -> {
                        if (mode == "take_out" && eventName == "on") {
                            villageArena.milkBowl.preload()
                        }
                        if (mode == "take_in" && eventName == "off") {
                            arenaActor.spineObject.setAttachment("milk", "milk")
                            villageArena.milkBowl.dispose()
                        }
                    }
                }
            }
            villageArena.doorController.playAnimation("grandma/$mode", timeFactor)
            villageArena.doorController.playAnimation("idle", timeFactor, true)
        }

        override fun update2(dt: Float) {
            val entry = arenaActor.requireFirstTrack
            // The % 1 keeps a looping track's ratio within 0..1. For example, time 1.4 of duration
            // 2 gives 0.7.
            val ratio = entry.trackTime / entry.trackDuration % 1
            // Inside the window, 0.6 to 0.8 when taking out or 0.4 to 0.8 when taking in, pseudoZ
            // is 1090; outside it, pseudoZ is NaN. Each value is written only when it changes.
            if (ratio > (if (mode == "take_out") .6f else .4f) && ratio < 0.8) {
                if (actor.pseudoZ.isNaN()) {
                    actor.pseudoZ = 1090f
                }
            } else if (!actor.pseudoZ.isNaN()) {
                actor.pseudoZ = Float.NaN
            }
        }
    }

    companion object
}
