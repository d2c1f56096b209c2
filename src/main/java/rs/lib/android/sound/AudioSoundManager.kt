package rs.lib.android.sound

import android.content.Context
import android.media.AudioManager
import rs.lib.mp.sound.SoundManager

class AudioSoundManager(context: Context, assetsPath: String) : SoundManager(assetsPath) {
    /**
     * Looked up once. The context itself is not kept.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getAudioManager(): AudioManager {
        return audioManager
    }

}
