package rs.lib.mp.sound

import rs.core.task.Task2

/**
 * One sample of a [SoundManagerBase] pool. The platform's subclass loads it through [loadTask]
 * and plays it on its hooks ([play2], [stop2], [setVolume2], [setPan], [setPaused]).
 */
abstract class SoundInstance(val path: String) {
    var isDisposed = false
        private set

    var isEnabled = true

    /** 0..1 */
    var volume = 1f
        set(value) {
            field = value
            setVolume2(value)
        }

    /** -1 (left) ..1 (right) */
    var pan = 0f
        @JvmName("assignPan") set(value) {
            field = value
            setPan(value)
        }

    /** Repeats after the first play; -1 loops for ever. */
    var loopCount = 0

    var looping: Boolean
        get() = loopCount < 0
        set(value) {
            loopCount = if (value) -1 else 0
        }

    /** Playback rate, 0.5..2 */
    var rate = 1f

    private val loadTaskLazy = lazy { createLoadTask() }
    val loadTask: Task2 by loadTaskLazy

    /** A sound whose load was never asked for is not loaded (no load task is made to tell). */
    val isLoaded: Boolean
        get() = loadTaskLazy.isInitialized() && loadTask.isFinished && loadTask.isSuccess

    protected abstract fun createLoadTask(): BaseSound

    protected abstract fun release()

    protected abstract fun setVolume2(volume: Float)

    abstract fun setPan(pan: Float)

    abstract fun setPaused(value: Boolean)

    abstract fun play2()

    abstract fun stop2()

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        release()
    }

    fun unload() = dispose()
}
