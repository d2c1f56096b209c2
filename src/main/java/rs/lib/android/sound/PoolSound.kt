/*
 * One SoundPool-backed sound that loads lazily on its first play and tracks one stream id, which
 * is 0 when no stream exists. Public setters and play2/stop2 only post work to the app thread,
 * where the private apply and playback methods check disposal and then drive the pool.
 * playRequested holds a pending play until the load task finishes, after which onSoundLoaded
 * starts the stream. Manager signals and volume or pan changes all go through updateVolume, which
 * may start or stop the stream, sets the channel gains and reapplies the paused state.
 */
package rs.lib.android.sound

import android.media.AudioManager
import android.media.SoundPool
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.lib.mp.sound.BaseSound
import rs.lib.mp.sound.SoundInstance
import kotlin.math.max
import kotlin.math.min

/**
 * Stream management logic.
 *
 * Loading logic:
 * [playRequested] - stores user will until load task finished
 * [loadTask] - if play() requested st playback until sound loaded
 *
 */
class PoolSound constructor(private val pool: SoundPoolManager, path: String) : SoundInstance(path) {
    /**
     * SoundPool.play also returns 0 when it fails, so a failed start looks the same as having no
     * stream.
     */
    private var streamId = 0

    // public state, user’s will
    private var playRequested = false
    private var paused = false

    private val soundPool: SoundPool
        get() {
            return pool.soundPool
        }

    /**
     * -1 until PoolLoadTask stores the pool's sample id, and load events are matched against this
     * value.
     */
    var soundId = -1

    private val eventListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {

            if (isDisposed) return

            onListenerEvent()
        }
    }

    init {
        App.threadController.post { registerListener() }
    }

    private fun registerListener() {
        pool.manager.signal.addListener(eventListener)
    }

    private fun onListenerEvent() {
        updateVolume()
    }

    private fun resumeIfRequested() {
        if (isDisposed) return
        // Only a play requested before loading finished starts a stream here; pauseStream starts
        // it and pauses it at once if paused is set.
        if (playRequested) {
            pauseStream()
        }
    }

    private fun unregisterAndStop() {
        pool.manager.signal.removeListener(eventListener)
        if (streamId != 0) {
            soundPool.stop(streamId)
            streamId = 0
        }
    }
    public override fun createLoadTask(): BaseSound {
        App.threadController.checkThread()
        return PoolLoadTask(pool, this, path)
    }

    override fun release() {
        // The sample is unloaded immediately, while stopping the stream and removing the listener
        // are posted to the app thread.
        if (isLoaded) {
            pool.soundPool.unload(soundId)
        }
        App.threadController.post { unregisterAndStop() }
    }

    override fun setVolume2(volume: Float) {
        App.threadController.post { applyVolume() }
    }

    private fun applyVolume() {
        if (isDisposed) return
        updateVolume()
    }

    override fun setPaused(value: Boolean) {
        App.threadController.post { applyPaused(value) }
    }

    private fun applyPaused(value: Boolean) {
        if (isDisposed) return
        if (paused == value) return
        applyPausedState(value)
        updatePausedState()
    }

    override fun setPan(pan: Float) {
        App.threadController.post { applyPan() }
    }

    private fun applyPan() {
        if (isDisposed) return
        updateVolume()
    }

    override fun play2() { App.threadController.post { startPlayback() } }

    private fun startPlayback() {
        if (isDisposed) return
        // A repeated play while a stream exists or is already pending is ignored. The pool reports
        // no end of a stream, so a sound that does not loop forgets its last one and plays again.
        if (!looping) { streamId = 0; playRequested = false }
        if (isEnabled && streamId != 0) return
        if (isEnabled && playRequested) return
        playRequested = true
        // The first play starts the load, and resumeIfRequested starts the stream once the load
        // succeeds; a failed load leaves playRequested set and plays nothing.
        if (!loadTask.isFinished) {
            if (!loadTask.isRunning) loadTask.start()
            return
        }
        if (!loadTask.isSuccess()) return
        pauseStream()
    }

    override fun stop2() { App.threadController.post { stopPlayback() } }

    private fun stopPlayback() {
        if (isDisposed) return
        if (!playRequested) return
        playRequested = false

        if (streamId != 0) {
            soundPool.stop(streamId)
            streamId = 0
        }
    }

    fun onSoundLoaded(task: PoolLoadTask) {

        if (task.isSuccess) {

            App.threadController.post { resumeIfRequested() }
        }
    }

    private fun pauseStream() {
        updatePlayback() // create streamId
        if (paused && streamId != 0) soundPool.pause(streamId)
    }

    private fun updateVolume() {
        App.threadController.checkThread()

        // A requested and enabled sound may be started or stopped here as its effective volume
        // crosses 0.
        if (playRequested && isEnabled) {
            updatePlayback()
        }

        // Gains are clamped to 0..1 after doubling: pan 0, volume 0.5 and manager volume 1 give
        // 0.5 on both channels, while pan 1 and volume 1 give right min(1, 2) = 1 and left 0.
        val leftK = (1 - pan) / 2 * volume
        val left = min(1f, max(0f, leftK * 2 * pool.manager.volume))
        val rightK = (pan + 1) / 2 * volume
        val right = min(1f, max(0f, rightK * 2 * pool.manager.volume))

        if (streamId != 0) soundPool.setVolume(streamId, left, right)

        updatePausedState()
    }

    private fun updatePlayback() {
        var volumeCof = 1f
        // The manager volume scales only music-stream pools, and below 0.02 it counts as silence,
        // so a manager volume of 0.01 stops the stream.
        if (pool.streamType == AudioManager.STREAM_MUSIC) volumeCof = pool.manager.volume
        if (volumeCof < 0.02) volumeCof = 0f

        val effectiveVolume = volume * volumeCof

        val shouldPlay = effectiveVolume > 0f
        val streamActive = streamId != 0 && isEnabled

        // Nothing changes when the stream state already matches the volume: either a live, enabled
        // stream with audible volume, or no stream with silence.
        if (streamActive == shouldPlay) return

        if (!shouldPlay) {
            soundPool.stop(streamId)
            streamId = 0
            return
        }

        val leftK = max(0f, (1 - pan) / 2 * volume)
        val left = min(1f, leftK * 2 * volumeCof)
        val rightK = max(0f, (pan + 1) / 2 * volume)
        val right = min(1f, rightK * 2 * volumeCof)

        // Priority 0, the loop count and the rate are passed straight to SoundPool.play.
        streamId = soundPool.play(soundId, left, right, 0, loopCount, rate)
    }

    private fun applyPausedState(value: Boolean) {
        if (paused != value) {
            paused = value
            if (value) {
                if (streamId != 0) soundPool.pause(streamId)
            } else {
                if (streamId != 0) soundPool.resume(streamId)
            }
        }
    }

    private fun updatePausedState() {

        // Skipped while the pool reports that it is not available.
        if (!pool.isAvailable) return

        // A silent sound is resumed rather than paused, so the paused flag only takes effect while
        // volume is above 0.
        val paused = paused && this.volume > 0f
        if (streamId != 0) {
            if (paused) {
                soundPool.pause(streamId)
            } else {
                soundPool.resume(streamId)
            }
        }
    }

}
