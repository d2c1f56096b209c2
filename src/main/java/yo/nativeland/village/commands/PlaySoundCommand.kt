package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command

open class PlaySoundCommand(private val path: String) : Command() {

    private val commandName: String = "playSound($path)"

    private var soundId: Long = 0
    /**
     * Full volume unless setVolume is called before setup.
     */
    private var volume: Float = 1f

    override val name: String
        get() {
            return commandName
        }

    override fun setup() {
        // A soundId of 0 means none was set, so a fresh sound plays; otherwise the sound is played
        // for that id.
        if (soundId == 0L) {
            state.spineTracks.playSound(path, false, volume)
        } else {
            state.spineTracks.playSoundForId(soundId, path, false, volume)
        }
        finish()
    }

    fun setSoundId(soundId: Long) {
        this.soundId = soundId
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }
}
