/*
 * Android sound manager that holds the system AudioManager taken from the given context and builds
 * a SoundPoolManager for pooled sounds and a MediaPlayerSound for each player path.
 */
package rs.lib.android.sound

import android.content.Context
import android.media.AudioManager
import rs.lib.mp.sound.SoundBase
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundManagerBase

class AudioSoundManager(context: Context, assetsPath: String) : SoundManager(assetsPath) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getAudioManager(): AudioManager {
        return audioManager
    }

    /**
     * Each call builds a new pool manager bound to this manager.
     */
    override fun createPool(): SoundManagerBase = SoundPoolManager(this)

    /** Relative paths are assets under [assetsPath], as the pool reads them. */
    override fun createPlayer(path: String): SoundBase =
        MediaPlayerSound(this, if (path.contains("://") || path.startsWith("/")) path else "$assetsPath/$path")

}
