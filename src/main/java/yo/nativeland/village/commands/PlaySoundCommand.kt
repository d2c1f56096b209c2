/*
 * Plays the sound at path through the arena actor's sound object at the set volume and finishes
 * within setup, so soundId and volume must be set before it runs.
 */
package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command

open class PlaySoundCommand(private val path: String) : Command() {

    private val commandName: String = "playSound($path)"

    private var soundId: Long = 0
    /**
     * Defaults to 1f and is passed unchanged to whichever play call is made.
     */
    private var volume: Float = 1f

    override val name3: String
        get() {
            return commandName
        }

    override fun setup() {
        // soundId is the delay in ms before the sound plays (setSoundId(500L)): 0 plays it at once.
        if (soundId == 0L) {
            state2.arenaActor.sound.playSound(path, false, volume)
        } else {
            state2.arenaActor.sound.playSoundDelayed(soundId, path, false, volume)
        }
        finish2()
    }

    fun setSoundId(soundId: Long) {
        this.soundId = soundId
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }
}
