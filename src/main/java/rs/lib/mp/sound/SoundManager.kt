package rs.lib.mp.sound

import rs.core.event.FunctionSignal

/**
 * The sounds of one place (a landscape, the app) under one master volume, read from [assetsPath].
 * The platform's subclass makes the pools and players ([createPool], [createPlayer]).
 */
open class SoundManager(val assetsPath: String) {

    /** Fired when [volume] changes, so playing sounds apply it. */
    val signal = FunctionSignal<Any?>()

    /** Master volume, 0..1. */
    var volume = 1f
        private set

    var isDisposed = false
        private set

    private val soundsByPath = HashMap<String, Sound>()
    private val sounds = ArrayList<Sound>()

    fun setVolume(value: Float) {
        if (volume == value) return
        volume = value
        signal.fire(null)
    }

    /** A pool of short samples that play at once; the platform's subclass answers one. */
    open fun createPool(): SoundManagerBase = throw UnsupportedOperationException("No sound pool on this platform")

    /** A streamed player of one file; the platform's subclass answers one. */
    open fun createPlayer(path: String): SoundBase = throw UnsupportedOperationException("No sound player on this platform")

    /** A new sound of [path]. */
    fun createSound(path: String): Sound = Sound(this, path).also { sounds.add(it) }

    /** Stops every sound made here that has not been disposed. */
    fun stop() {
        sounds.removeAll { it.isDisposed }
        for (sound in sounds) sound.stop()
    }

    /** The one sound of [path] that this manager keeps, made on the first call. */
    fun getSound(path: String): Sound = soundsByPath.getOrPut(path) { createSound(path) }

    open fun dispose() {
        isDisposed = true
        soundsByPath.values.forEach { it.dispose() }
        soundsByPath.clear()
        sounds.clear()
    }
}
