package rs.lib.mp.sound

import rs.core.App
import rs.core.thread.ThreadHost


/**
 * A pool of short samples under one [SoundManager]: each path is loaded once and played at a
 * volume and pan as often as asked. The platform's subclass plays them.
 */
abstract class SoundManagerBase(val manager: SoundManager) {
    /**
     * The thread that owns [soundsByPath]: the one that makes the pool and plays it (a landscape's
     * on the GL thread); the platform's loads report on the main thread and post here.
     */
    val dispatcher: ThreadHost = App.threadHost

    /** The loaded sounds by path. */
    val soundsByPath = HashMap<String, SoundInstance>()

    var isDisposed = false
        private set

    val isAvailable: Boolean
        get() = !isDisposed && !manager.isDisposed

    abstract fun createSound(path: String): SoundInstance

    abstract fun setEnabled(enabled: Boolean)

    abstract fun play(path: String, volume: Float, pan: Float, loopCount: Int)

    fun setPaused(paused: Boolean) = setEnabled(!paused)

    /** The loaded sound of [path], or a new one that loads on its first play. */
    fun obtainSound(path: String): SoundInstance = soundsByPath[path] ?: createSound(path)

    /** A looping sound of [path] in this pool. */
    fun createLoop(path: String): LoopSound = LoopSound(createSound(path))

    open fun dispose() {
        isDisposed = true
    }

    companion object {
        /** A loop of [path] in a pool of its own, which goes with the loop. */
        @JvmStatic
        fun createLoop(manager: SoundManager, path: String): LoopSound {
            val pool = manager.createPool()
            return LoopSound(pool.createSound(path), pool)
        }
    }
}

object SoundPoolFactory {
    @JvmStatic
    fun create(manager: SoundManager): SoundManagerBase = manager.createPool()
}
