/*
 * Drives a looping wind sound whose volume tracks the wind model's speed. A change listener
 * recomputes the volume on every wind change, start sets the factor and starts the loop, and
 * dispose detaches the listener and releases the sound.
 */
package yo.lib.mp.gl.sound

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import rs.core.MathUtil
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.lib.mp.sound.LoopSound
import rs.lib.mp.sound.SoundManagerBase
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel

class WindSoundController(
    soundContext: SoundContext, private val windModel: DynamicWindModel
) {
    private var currentSound: String? = null
    /**
     * Stays 0 until start is called, so wind changes before then set the volume to 0.
     */
    private var volumeFactor = 0f
    var enabled = true
    private val windSound: LoopSound = SoundManagerBase.createLoop(soundContext.soundManager, "core/wind_loop.ogg")
    private val windListener: ObjectEventListener<Any?>
    private fun updateVolume() {
        if (volumeFactor.isNaN()) {
            log("WindSoundController.updateVolume() skipped because volumeFactor is NaN")
            return
        }
        val v = windModel.speed.let { it * it }
        // Speed squared maps from the range 4..400 onto 0.08..1, so a speed of 10 gives 100, which
        // is about 0.30 on a linear map, before the result is clamped to 0..1.
        var volume = volumeFactor * MathUtil.interpolate(abs(v), 4f, 400f, 0.08f, 1f)
        volume = min(1f, max(0f, volume))
        windSound.setVolume(volume)
    }

    fun dispose() {
        windModel.changeEvent.removeListener(windListener)
        windSound.dispose()
    }

    fun setSound(name: String) {
        windSound.setSoundName(name)
        currentSound = name
    }

    fun start() {
        volumeFactor = 1f
        updateVolume()
        windSound.play()
    }

    init {
        windListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateVolume()
            }
        }
        soundContext.addLoop(windSound)
        windModel.changeEvent.addListener(windListener)
    }
}
