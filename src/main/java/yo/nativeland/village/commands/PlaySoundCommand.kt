package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command

open class PlaySoundCommand(private val path: String) : Command() {

    private val commandName: String = "playSound($path)"

    private var soundId: Long = 0
    /**
     * Full volume unless setVolume is called before setup.
     */
    private var volume: Float = 1f

    override val name3: String
        get() {
            return commandName
        }

    override fun setup() {
        // A soundId of 0 means none was set, so a fresh sound plays; otherwise the sound is played
        // for that id.
        if (soundId == 0L) {
            state2.arenaActor.sound.playSound(path, false, volume)
        } else {
            state2.arenaActor.sound.playSoundForId(soundId, path, false, volume)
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
