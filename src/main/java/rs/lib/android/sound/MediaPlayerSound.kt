/*
 * Plays one sound file through a MediaPlayer that the nested load task loads asynchronously, then
 * starts or pauses it to follow the caller's active and enabled flags and the owning manager's
 * volume. The setters only store state and then go through updatePlayState and updateVolume, which
 * touch the player only once the load task has finished successfully. A listener on the manager's
 * signal reruns both whenever the manager notifies. onLoadFinished reruns them once preparation
 * completes, so settings made earlier take effect then.
 */
package rs.lib.android.sound

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import rs.core.App
import rs.core.Platform
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.sound.SoundBase
import rs.lib.mp.sound.SoundManager
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

class MediaPlayerSound(manager: SoundManager, private val path: String) : SoundBase(manager) {

    private var player: MediaPlayer
    /**
     * Records the last state handed to applyPlaying, so repeated start or pause calls for the same
     * state are skipped.
     */
    private var playing = false
    private var active = false

    private var enabled = true
    private var volume = 1.0f

    private var pan = 0f

    private val loadTask: MediaPlayerLoadTask
    /**
     * Last computed channel gains: each channel's pan share of volume, doubled, times the manager
     * volume.
     */
    private var leftVolume: Float = 0.5f
    private var rightVolume: Float = 0.5f

    /**
     * Registered on the manager's signal, because a manager change can alter both the play
     * condition (manager volume above 0) and the channel gains.
     */
    private val eventListener = object : ObjectEventListener<Any?> {
        override fun onEvent(args: Any?) {

            onPlayStateChanged()
            onVolumeChanged()
        }
    }

    init {
        player = MediaPlayer()
        val builder = AudioAttributes.Builder()
        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)

        player.setAudioAttributes(builder.build())
        player.setOnErrorListener { mp, what, extra -> onPlayerError(mp, what, extra) }
        loadTask = MediaPlayerLoadTask(path, player)
        // Computes the gains now; the player is not touched yet because the load task has not
        // finished.
        updateVolume()
        // Registration is posted to the app thread, and release posts the removal there too, so
        // both listener changes run on that thread.
        App.threadController.post { registerListener() }
    }

    fun getPan(): Float {
        return pan
    }

    fun getVolume(): Float {
        return volume
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    private fun isReady(): Boolean {
        return loadTask.isFinished && loadTask.isSuccess()
    }

    override fun release() {
        // Clearing the error listener first drops this object's callback from the player before it
        // is released.
        player.setOnErrorListener(null)
        player.release()
        App.threadController.post { unregisterListener() }
        // A load still in progress is cancelled; a finished one is left as it is.
        if (loadTask.isRunning) loadTask.cancel()
    }

    override fun getPosition(): Float {
        if (!isReady()) return 0f
        // currentPosition is in milliseconds, so 2500 becomes 2.5 seconds; until loading succeeds
        // the position is 0.
        return player.currentPosition * 0.001f
    }

    override fun isPlaying(): Boolean {
        return playing
    }

    override fun load() {
        // Starts the task at most once, leaving a running or finished task alone, and attaches the
        // finish handler before start so the end cannot be missed.
        if (!loadTask.isRunning && !loadTask.isFinished) {
            loadTask.onFinishSignal.add { onLoadFinished(it) }
            loadTask.start()
        }
    }

    override fun setActive(value: Boolean) {
        if (active == value) return
        if (!value) {
            active = false
            updatePlayState()
            return
        }
        // The first activation triggers loading; if the load is still pending, playback starts
        // later from onLoadFinished.
        load()
        active = true
        updatePlayState()
    }

    override fun setVolume(value: Float) {

        if (volume == value) return

        volume = value

        this.volume = min(1f, max(0f, volume))

        updateVolume()
    }

    override fun setEnabled(value: Boolean) {

        if (enabled == value) return

        enabled = value


        updatePlayState()
    }

    override fun setLooping(value: Boolean) {

        player.isLooping = value
    }

    override fun setPan(value: Float) {

        if (pan == value) return

        // Pan is clamped to -1..1, so -1.2 becomes -1.
        pan = min(1f, max(-1f, value))

        updateVolume()
    }

    private fun updatePlayState() {

        // Plays only when all four hold; for example, an active, enabled and loaded sound still
        // pauses when the manager volume drops to 0.
        applyPlaying(active && isReady() && isEnabled() && manager.volume > 0)
    }

    private fun applyPlaying(value: Boolean) {

        // playing is updated even when the player call is skipped or throws, so it tracks the
        // requested state rather than the player's.
        if (value == isPlaying()) return

        playing = value

        if (!value) {

            if (isReady()) {

                try {

                    player.pause()

                } catch (e: IllegalStateException) {

                    CrashReporter.logException(e)
                }

            }

        } else {

            if (isReady()) {

                try {

                    player.start()

                } catch (e: IllegalStateException) {

                    CrashReporter.logException(e)
                }

            }
        }

    }

    private fun registerListener() {

        manager.signal.addListener(eventListener)
    }

    private fun unregisterListener() {

        manager.signal.removeListener(eventListener)
    }

    private fun onPlayStateChanged() {

        updatePlayState()
    }

    private fun onVolumeChanged() {

        updateVolume()
    }

    private fun updateVolume() {

        // Each channel gets its pan share of volume, doubled so that a centred pan gives full
        // volume: pan -0.5, volume 0.5 and manager volume 1 give left 2*0.375 = 0.75 and right
        // 2*0.125 = 0.25.
        val leftK = max(0f, (1f - pan) / 2f * volume)
        leftVolume = 2 * leftK * manager.volume
        val rightK = max(0f, (pan + 1f) / 2f * volume)
        rightVolume = 2 * rightK * manager.volume
        // Before the load finishes only the fields change; onLoadFinished later applies them to
        // the player.
        if (isReady()) {
            try {
                player.setVolume(leftVolume, rightVolume)
            } catch (e: IllegalStateException) {
                severe(e)
            }
        }
    }

    private fun onLoadFinished(e: TaskEvent) {

        // On failure nothing is applied and the sound stays silent.
        if (loadTask.isSuccess()) {

            updateVolume()

            updatePlayState()
        }
    }

    private fun onPlayerError(mp: MediaPlayer, what: Int, extra: Int): Boolean {

        severe("MediaPlayer error, what=$what, extra=$extra")

        // Returning false reports the error to MediaPlayer as unhandled.
        return false
    }

    /**
     * Sets the player's data source and prepares it asynchronously, finishing with done() from the
     * prepared callback or with an error if the source cannot be set.
     */
    class MediaPlayerLoadTask(private val path: String, private val player: MediaPlayer) : Task2() {
        private val preparedListener = MediaPlayer.OnPreparedListener { onPrepared(it) }

        private fun onPrepared(mp: MediaPlayer) {
            // The listener is removed so that it fires only once for this task.
            player.setOnPreparedListener(null)
            done()
        }

        override fun doStart() {
            var url = path
            var isAssetUrl = !url.contains("://") && !url.startsWith("/")
            if (!isAssetUrl && url.startsWith("assets://")) {
                url = url.substring("assets://".length)
                isAssetUrl = true
            }
            try {
                if (isAssetUrl) {
                    val afd = Platform.getAppContext().assets.openFd(url)
                    // The asset descriptor is closed whether or not setDataSource succeeds.
                    try {
                        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    } finally {
                        afd.close()
                    }

                } else {
                    player.setDataSource(url)
                }
            } catch (e: IllegalArgumentException) {
                playErrorFinish()
                return
            } catch (e: IllegalStateException) {
                playErrorFinish()
                return
            } catch (e: IOException) {
                playErrorFinish()
                return
            }
            // The prepared listener is set before prepareAsync so that a completed preparation is
            // always seen.
            player.setOnPreparedListener(preparedListener)
            try {
                player.prepareAsync()
            } catch (e: Exception) {
                CrashReporter.logException(e)
                player.setOnPreparedListener(null)
            }
        }

        private fun playErrorFinish() {
            errorFinish(RsError("error", LocalizedStrings.translate("Error")))
        }
    }
}
