/*
 * Owns at most one MediaPlayer. play stops and releases the previous player before it builds a new
 * one. A player that fails to load or start is released at once and never stored, so player stays
 * null and a later stop does nothing.
 */
package yo.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import yo.alarm.lib.AlarmLog
import yo.alarm.lib.AlarmSounds
import yo.app.R
import java.io.IOException

/**
 * Plays an alarm sound in a loop on the alarm stream: a ringtone uri, or the app's own sound for
 * AlarmSounds.YOWINDOW_SOUND_URI.
 */
class AlarmSoundPlayer(private val context: Context) {
    private var player: MediaPlayer? = null

    fun play(uri: Uri) {
        stop()
        val p = MediaPlayer()
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        try {
            // The app's own sound is a raw resource, read through its file descriptor with start
            // offset and length. use closes the descriptor after setDataSource.
            if (uri == AlarmSounds.YOWINDOW_SOUND_URI) {
                context.resources.openRawResourceFd(R.raw.chimes_notification).use {
                    p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
            } else {
                p.setDataSource(context, uri)
            }
            p.isLooping = true
            p.prepare()
            p.start()
        } catch (e: Exception) {
            AlarmLog.log("AlarmSoundPlayer: can't play %s, %s", uri, e)
            p.release()
            return
        }
        player = p
    }

    fun stop() {
        val p = player ?: return
        player = null
        p.stop()
        p.release()
    }

    fun release() {
        stop()
    }
}
