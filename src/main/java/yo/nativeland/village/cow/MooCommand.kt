/*
 * Plays the given animation once on track 0 and holds the command until that track is done. A
 * listener on the track entry plays a moo sound when the cow's "snd" events fire.
 */
package yo.nativeland.village.cow

import rs.core.random.requireRandomElement
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.command.Command

class MooCommand(private val animName: String) : Command() {
    override val name3: String get() = "moo"

    override fun update2(dt: Float) {
        waitForTrack(0, dt)
    }

    override fun setup() {
        val actor = state2.arenaActor
        actor.playAnimation(0, animName, false).setListener { state, index, event, value ->
            playMooSound(this, actor, state, index, event, value)
        }
    }

    companion object {
        private fun playMooSound(command: MooCommand, actor: ArenaActor, state: SpineAnimationState, index: Int, event: SpineTrackEntry, value: String) {
            // Only the "snd" events that Cow.doLoaded adds to the moo animations play a sound.
            // Every other listener call is ignored.
            if (index == 5 && value == "snd") {
                // "idle/moo_1" picks a random sound from mooSounds, and any other animation name
                // uses moo-02.
                val name = if (command.animName == "idle/moo_1") {
                    Cow.mooSounds.requireRandomElement()
                } else Cow.moo02Sound
                actor.sound.playSound("core/$name", volume = 2f)
            }
        }
    }
}
