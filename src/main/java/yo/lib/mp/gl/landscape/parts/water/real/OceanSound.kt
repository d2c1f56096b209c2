/*
 * Plays three looping ocean sounds whose volumes are mixed from the current wind speed, and
 * supplies the factory that builds their load task and the pack download for the sound files.
 * createLoadTask fills the loop array in a fixed order, and the controller reads that array by
 * index 0 to 2, so the order is what ties each file to its role. Loops start silent, with muting
 * tied to sound awareness. The controller listens to landscape context changes only while it is
 * both aware and sound aware, and recomputes all three volumes on each change.
 */
package yo.lib.mp.gl.landscape.parts.water.real

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.file.DirectoryPath
import rs.core.task.TaskEvent
import rs.lib.mp.file.PackDownloadTask
import rs.lib.mp.sound.LoopSound
import rs.lib.mp.sound.SoundController
import rs.lib.mp.sound.SoundPackLoadTask
import rs.lib.mp.sound.SoundManagerBase
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

class OceanSound(private val landscapeContext: LandscapeContext, private val loadTask: SoundLoadTask) : SoundController(landscapeContext.soundManager) {
    companion object OceanSoundFactory {
        /**
         * soundManager must be non-null; checkNotNull throws IllegalStateException otherwise.
         */
        fun createLoadTask(landscapeContext: LandscapeContext, dir: DirectoryPath): SoundLoadTask {
            val pool = checkNotNull(landscapeContext.soundManager).createPool()
            val t = SoundLoadTask(pool, dir, arrayOf<LoopSound>(pool.createLoop(dir.path + "/ocean1.ogg"), pool.createLoop(dir.path + "/ocean2.ogg"), pool.createLoop(dir.path + "/ocean3.ogg")))
            // addOnce means the pack usage is marked on the first start signal only.
            t.onStartSignal.addOnce { onOceanLoaded(it) }
            return t
        }

        private fun onOceanLoaded(it: TaskEvent) {
            markSoundFileUsage()
        }

        private fun markSoundFileUsage() {
            // Usage marking is only allowed on the app thread controller's thread, and
            // assertThread checks this.
            App.getThreadController().assertThread()
            // Usage is kept for 7 days (in milliseconds)
            YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 604800000L)
        }

        fun createPackFile(): PackDownloadTask {
            val serverUrl = AppdataServer.getServerUrl()
            val url = serverUrl + "/water"
            return OceanSound.OceanSoundFactory.OceanSoundPackFile("ocean_sound_pack", url)
        }

        /**
         * Packs are downloaded into appdata/water, and the base URL for any path is the server URL
         * with "/water" appended.
         */
        class OceanSoundPackFile(name: String, url: String) : PackDownloadTask(name, 0, url, "appdata/water") {
            override fun buildBaseUrl(path: String?): String {
                val url = AppdataServer.getServerUrl(path)
                return (url + "/water")
            }
        }
    }

    class SoundLoadTask(pool: SoundManagerBase, dir: DirectoryPath, val loops: Array<LoopSound>) : SoundPackLoadTask(pool, dir, loops)

    /**
     * The array needs at least three loops, or construction throws ArrayIndexOutOfBoundsException.
     */
    private val ocean1Sound: LoopSound = loadTask.loops[0]
    private val ocean2Sound: LoopSound = loadTask.loops[1]
    private val ocean3Sound: LoopSound = loadTask.loops[2]

    init {
        // All loops stay silent until updateVolumes first runs.
        ocean1Sound.setVolume(0f)
        ocean2Sound.setVolume(0f)
        ocean3Sound.setVolume(0f)
        ocean1Sound.setMuted(!isSoundAware)
        ocean2Sound.setMuted(!isSoundAware)
        ocean3Sound.setMuted(!isSoundAware)
    }

    private fun updateContextListener() {
        // The listener is wanted only while both flags are true.
        var add = isAware && isSoundAware
        var has = landscapeContext.changeEvent.has(this::onLandscapeContextChange)
        // The has check keeps the handler from being registered twice.
        if (add == has) return
        if (add) landscapeContext.changeEvent.subscribe(this::onLandscapeContextChange)
        else landscapeContext.changeEvent.unsubscribe(this::onLandscapeContextChange)
    }

    private fun updateVolumes() {
        // If wind speed is not provided, waveIndex stays 0, giving blow 0, deep 0.5, ocean1 0.05,
        // ocean2 0 and ocean3 0.
        val cloudMask = landscapeContext.weather.wind
        var waveIndex = 0f
        if (cloudMask.speed.isProvided()) {
            waveIndex = WaterLayer.normalize(cloudMask.speed.value)
        }
        var wave = waveIndex
        // For example, a normalized value of 0.25 gives wave 0.125.
        wave = wave.pow(1.5f)
        /**
         * blow.value 0.0, 0.5, 1
         */
        var blow: Float = 1 - abs(wave - 0.5f) * 2

        // For blow 0.25, deep = (1 - 0.2) * 0.5 = 0.4.
        var deep = (1 - blow * 0.8f) * 0.5f

        val ocean11 = (1 - wave) * deep
        // The factor 10 * wave is clamped into [0.5, 1], so ocean1 is halved for wave below 0.05.
        // For wave 0.125: 0.875 * 0.4 * 0.2 * 1 = 0.07.
        var z = ocean11 * .2f * max(min(max(10 * wave, 0f), 1f), 0.5f)
        ocean1Sound.setVolume(z)

        val ocean22 = blow * 0.5f
        // For blow 0.25, the result is 0.125 * 0.24 = 0.03.
        val ocean2 = ocean22 * 0.8f * 0.3f
        ocean2Sound.setVolume(ocean2)

        // peak sound
        val ocean33 = deep * 1f
        // For wave 0.125 and deep 0.4, the result is 0.05.
        val ocean3 = wave * ocean33
        ocean3Sound.setVolume(ocean3)
    }

    override fun doDispose() {
        ocean1Sound.dispose()
        ocean2Sound.dispose()
        ocean3Sound.dispose()
        // The listener is removed here as well, because updateContextListener may have left it
        // subscribed.
        landscapeContext.changeEvent.unsubscribe(this::onLandscapeContextChange)
    }

    /**
     * Volumes are recomputed only when the controller is also aware, and the listener is
     * re-evaluated against the new flag.
     */
    override fun doSoundAwareChange(soundAware: Boolean) {
        ocean1Sound.setMuted(!soundAware)
        ocean2Sound.setMuted(!soundAware)
        ocean3Sound.setMuted(!soundAware)
        updateContextListener()
        if (soundAware && isAware) updateVolumes()
    }

    override fun doAwareChange(aware: Boolean) {
        // Volumes are set before update() is called on each loop, so the loops pick up the current
        // mix.
        if (aware && isSoundAware) updateVolumes()
        ocean1Sound.update()
        ocean2Sound.update()
        ocean3Sound.update()
        ocean1Sound.setMuted(!isSoundAware)
        ocean2Sound.setMuted(!isSoundAware)
        ocean3Sound.setMuted(!isSoundAware)
        updateContextListener()
    }

    fun onLandscapeContextChange(event: DeltaEvent) {
        updateVolumes()
    }
}
