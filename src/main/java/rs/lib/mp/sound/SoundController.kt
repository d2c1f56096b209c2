package rs.lib.mp.sound

/**
 * A group of sounds that plays while it is aware (its scene is playing) and sound-aware (enabled
 * and the [soundManager]'s volume above 0); subclasses react to each change.
 */
abstract class SoundController(val soundManager: SoundManager) {
    private var isEnabled = false

    var isAware = false
        set(value) {
            if (field == value) return
            field = value
            doAwareChange(value)
        }

    var isSoundAware = false
        private set

    private val onVolumeChange: (Any?) -> Unit = { updateSoundAware() }

    init {
        soundManager.signal.add(onVolumeChange)
    }

    fun setEnabled(value: Boolean) {
        isEnabled = value
        updateSoundAware()
    }

    private fun updateSoundAware() {
        val aware = isEnabled && soundManager.volume > 0f
        if (aware == isSoundAware) return
        isSoundAware = aware
        doSoundAwareChange(aware)
    }

    fun dispose() {
        soundManager.signal.remove(onVolumeChange)
        doDispose()
    }

    protected open fun doAwareChange(aware: Boolean) {}

    protected open fun doSoundAwareChange(soundAware: Boolean) {}

    protected open fun doDispose() {}
}
