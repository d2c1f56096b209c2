/*
 * Owns the SoundPool that PoolSound instances play through, creating those sounds, registering
 * them by path and sample id, and broadcasting load completions as AndroidSoundLoadEvent through
 * loadEvents. The pool is built on the app thread after construction, so code that touches it
 * later first checks that the lateinit field is initialized. Play, dispose and the registry
 * updates run on the dispatcher thread, while pool setup, enabling, auto-pause and release run on
 * the app thread.
 */
package rs.lib.android.sound

import android.media.AudioAttributes
import android.media.SoundPool
import android.util.SparseArray
import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.sound.SoundInstance
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundManagerBase
import kotlin.math.max
import kotlin.math.min

/**
 * @param streamType example AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM Default is AudioManager.STREAM_MUSIC
 */
class SoundPoolManager(manager: SoundManager, val streamType : Int = android.media.AudioManager.STREAM_MUSIC) : SoundManagerBase(manager) {

    lateinit var soundPool: SoundPool
    /**
     * Starts false, so every auto-pause update pauses the pool until setEnabled(true) has been
     * applied.
     */
    private var enabled = false
    /**
     * Each PoolLoadTask subscribes while it loads and filters the events by sample id.
     */
    val loadEvents = FunctionSignal<AndroidSoundLoadEvent>()

    private val soundsById = SparseArray<PoolSound>()
    private val loadCompleteListener = SoundPool.OnLoadCompleteListener { soundPool, sampleId, status -> onLoadComplete(soundPool, sampleId, status) }

    private val autoPauseListener = object : ObjectEventListener<Any?> {
        override fun onEvent(args: Any?) {
            App.threadController.checkThread()

            if (isDisposed) return

            handleAutoPause()
        }
    }

    init {
        // instanceCount counts live managers: it is raised here and lowered in dispose.
        instanceCount++
        App.threadController.post { initPool() }
    }

    override fun createSound(path: String): SoundInstance {
        return PoolSound(this, path)
    }

    override fun dispose() {
        dispatcher.checkThread()
        super.dispose()
        instanceCount--
        for (entry in soundsByPath) {
            // Every registered sound is unloaded before the maps are cleared, and the pool itself
            // is released later on the app thread.
            entry.value.unload()
        }
        soundsByPath.clear()
        soundsById.clear()
        App.threadController.post { releasePool() }
    }

    override fun setEnabled(enabled: Boolean) {
        App.threadController.post { applyEnabled(enabled) }
    }

    override fun play(path: String, volume: Float, pan: Float, loopCount: Int) {
        dispatcher.checkThread()
        val sound = obtainSound(path)
        // Volume is clamped to 0..1 and pan to -1..1, so a volume of 1.5 plays at 1 and a pan of
        // -2 plays at -1.
        sound.volume = min(1f, max(0f, volume))
        sound.pan = min(1f, max(-1f, pan))
        sound.loopCount = loopCount
        sound.play2()
    }

    private fun initPool() {

        manager.signal.addListener(autoPauseListener)


        val builder = SoundPool.Builder()
        // At most 8 streams play at once across all sounds of this pool.
        builder.setMaxStreams(8)
        val attrBuilder = AudioAttributes.Builder()
        attrBuilder.setLegacyStreamType(streamType)

        builder.setAudioAttributes(attrBuilder.build())
        soundPool = builder.build()

        soundPool.setOnLoadCompleteListener(loadCompleteListener)
    }

    fun registerLoadedSound(sound: PoolSound, soundId: Int, path: String) {
        App.threadController.checkThread()
        // PoolLoadTask calls this on the app thread, but the maps are updated on the dispatcher
        // thread, where dispose also uses them.
        dispatcher.post { registerSound(path, sound, soundId) }
    }

    private fun registerSound(path: String, sound: PoolSound, soundId: Int) {

        soundsByPath.put(path, sound)
        soundsById.put(soundId, sound)
    }

    private fun applyEnabled(value: Boolean) {
        if (isDisposed) return
        enabled = value
        updateAutoPause()
    }

    private fun updateAutoPause() {
        App.threadController.checkThread()
        if (!isAvailable) return

        // Pauses all streams while disabled or while the manager volume is exactly 0; any other
        // volume resumes them.
        val paused = !enabled || manager.volume == 0f

        val poolInitialized = ::soundPool.isInitialized
        if (!poolInitialized) return

        if (paused) {
            soundPool.autoPause()
        } else {
            soundPool.autoResume()
        }
    }

    private fun handleAutoPause() {
        updateAutoPause()
    }

    private fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        App.threadController.checkThread()

        loadEvents.fire(AndroidSoundLoadEvent(sampleId, status))
    }

    private fun releasePool() {
        val poolInitialized = ::soundPool.isInitialized
        if (poolInitialized) {
            // The load listener is cleared before the pool is released.
            soundPool.setOnLoadCompleteListener(null)
            soundPool.release()
        }
        manager.signal.removeListener(autoPauseListener)
    }

    companion object {
        private var instanceCount: Long = 0L
    }


}
