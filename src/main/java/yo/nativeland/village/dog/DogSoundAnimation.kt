package yo.nativeland.village.dog

import rs.core.random.requireRandomElement
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand

class DogSoundAnimation(animName: String) : PlayAnimationCommand(animName) {

    init {
        onEvent = { name: String -> this.onAnimationEvent(name) }
    }

    // On the "snd" event, plays a random dog sound; winter has its own set.
    private fun onAnimationEvent(name: String) {
        // Events other than "snd" are ignored.
        if (name == "snd") {
            // Season is read at each sound event, so a season change applies to the next bark.
            val isWinter = state2.landscapeContext.context.momentEvent.getSeasonId() == "winter"
            state2.arenaActor.sound
                .playSound(requireRandomElement(if (isWinter) Dog.getWinterSounds() else Dog.sounds))
        }
    }
}
