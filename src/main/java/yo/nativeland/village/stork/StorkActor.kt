/*
 * Base script for stork actors: it is blocking and treats its actor as a FatherStork. FlyLoop
 * wraps the flying loop with a 500 ms duration and a flap sound each time a loop is ready, and
 * NestAnimation drives the nest's matching track alongside the stork. leftPoint and rightPoint are
 * offsets that subclasses add to nest-based positions.
 */
package yo.nativeland.village.stork

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.flying.FlyingLoopCommand

abstract class StorkActor : ArenaScript("Stork") {

    init {
        isBlocking = true
    }

    val stork: FatherStork
        get() = arenaActor as FatherStork

    inner class FlyLoop(loopLimit: Int = -1) : FlyingLoopCommand("fly_loop", 0.325f) {
        init {
            durationMs = 500L
            this.loopLimit = loopLimit
        }

        override fun onLoopReady() {
            this@StorkActor.arenaActor.sound.playVillageSound("stork_flap.ogg", volume = 0.5f)
        }
    }

    /**
     * Plays the animation on the stork and the matching track on the nest,
     * with a flap sound on "snd" events.
     */
    inner class NestAnimation(private val nest: ChicksStork, private val animName: String) : SimpleAnimationCommand(animName) {
        override fun setup() {
            super.setup()
            val nestScript: StorkNestScript = nest.script as StorkNestScript
            // The father uses nest track 1 and any other name uses track 2, so "fly_in" for
            // "mother" sets "tracks/fly_in_mother" on track 2 without looping.
            val trackIndex = if (this@StorkActor.actor.name == "father") 1 else 2
            nestScript.spineObject.state.setAnimation(trackIndex, "tracks/" + animName + "_" + this@StorkActor.actor.name, false)
            onEvent = { playFlapSound(this@StorkActor, it) }
        }
        private fun playFlapSound(script: StorkActor, name: String) {
            if (name == "snd") {
                script.arenaActor.sound.playVillageSound("stork_flap.ogg", volume = 0.5f)
            }
        }
    }

    companion object {
        val leftPoint = Point2(-402f, -213f)
        val rightPoint = Point2(456f, -246f)
    }
}
