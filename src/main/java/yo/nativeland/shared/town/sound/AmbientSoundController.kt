/*
 * Drives the ambient weather sounds for a landscape. A SoundContext is built over the landscape's
 * sound manager with its own TimerQueue, and a WindSoundController fed by the wind model plays
 * through it. start() subscribes to context changes and refreshes once. After that, weather or
 * full changes always refresh, while astronomical changes refresh only when the wind speed differs
 * from the cached value. dispose() unsubscribes before releasing the holder, the wind controller
 * and the sound context.
 */
package yo.nativeland.shared.town.sound

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.time.TimerQueue
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class AmbientSoundController(private val landscapeContext: LandscapeContext, windModel: DynamicWindModel) {
    /**
     * NaN until the first weather or full change, so the first astro-only change always refreshes,
     * since NaN never equals any speed.
     */
    private var windSpeed = Double.NaN

    private val ambientSound = SoundContext(landscapeContext.soundManager, landscapeContext)

    private val soundBinding = SoundContextHolder(ambientSound)

    private val windEffect: WindSoundController

    init {
        windEffect = WindSoundController(ambientSound, windModel)
        ambientSound.timerQueue = TimerQueue()
        windEffect.enabled = false
    }

    private val contextListener = ObjectEventListener<Any?> { e ->
        val delta = (e as DeltaEvent).delta as ContextDelta
        when {
            delta.allChanged || delta.weatherChanged -> {
                windSpeed = landscapeContext.momentModel.weather.wind.speed.value.toDouble()
                refreshSounds()
            }
            delta.momentDelta?.astroChanged ?: false -> {
                val speed = landscapeContext.momentModel.weather.wind.speed.value.toDouble()
                if (windSpeed == speed) return@ObjectEventListener
                windSpeed = speed
                refreshSounds()
            }
        }
    }

    private fun refreshSounds() {
        ambientSound.readWeather()
        windEffect.start()
    }

    fun dispose() {
        landscapeContext.changeEvent.removeListener(contextListener)
        soundBinding.release()
        windEffect.dispose()
        ambientSound.dispose()
    }

    fun setAmbientEnabled(enabled: Boolean) {
        ambientSound.setPaused(!enabled)
    }

    fun start() {
        landscapeContext.changeEvent.addListener(contextListener)
        refreshSounds()
    }
}
