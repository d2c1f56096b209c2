/*
 * Plays the landscape's sound. start subscribes to context changes and reads the weather and wind
 * sound once. After that, the listener refreshes them when the weather changes or the sun's
 * elevation moves. setPlay pauses or resumes the sound, and dispose unsubscribes and releases
 * every holder. start should be called once, after construction.
 */
package yo.nativeland.americana

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.time.TimerQueue
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class SoundController(
    private val landscapeContext: LandscapeContext,
    windModel: DynamicWindModel,
) {
    /**
     * lastTime holds the last sun elevation seen, not a time. Starting at NaN makes the first
     * comparison always differ, because NaN is unequal to every value.
     */
    private var lastTime = Double.NaN
    private val sound: SoundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val ambientSounds = SoundHolder(sound)
    private val windSound = WindSoundController(sound, windModel)

    init {
        sound.timerQueue = TimerQueue()
        windSound.enabled = false
    }

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val de = value.delta as ContextDelta
            // A full or weather change updates every time; a plain astro change updates only when
            // the sun's elevation has changed.
            if (de.allChanged || de.weatherChanged) {
                lastTime = landscapeContext.momentModel.weatherMoment.sunMoonState.sunPosition.elevation
                updateSounds()
            } else {
                val dm = de.momentDelta
                if (dm != null && dm.astroChanged) {
                    val t1 = landscapeContext.momentModel.weatherMoment.sunMoonState.sunPosition.elevation
                    if (lastTime != t1) {
                        lastTime = t1
                        updateSounds()
                    }
                }
            }
        }
    }

    private fun updateSounds() {
        sound.readWeather()
        windSound.start()
    }

    /**
     * The listener is removed first, so no update can run on the holders that are released next.
     */
    fun dispose() {
        landscapeContext.changeEvent.removeListener(contextListener)
        ambientSounds.reset()
        windSound.dispose()
        sound.dispose()
    }

    fun setPlay(value: Boolean) {
        sound.setPaused(!value)
    }

    fun start() {
        landscapeContext.changeEvent.addListener(contextListener)
        updateSounds()
    }
}
