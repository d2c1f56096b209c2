/*
 * Builds one SoundContext from the landscape context's sound manager and shares it among the
 * ambient, wind, bird and cricket controllers. Calling start subscribes to landscape context
 * changes and applies the current model once. After that, a full or weather change always
 * reapplies the model. An astro-only change reapplies it only when the sun elevation differs from
 * the cached value. setPlay pauses or resumes the whole shared context, and dispose unsubscribes
 * before tearing the context down.
 */
package yo.lib.sound.station

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.time.TimerQueue
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.mp.gl.sound.CricketsSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.TweetSoundController
import yo.lib.mp.gl.sound.WindSoundController

class StationSoundController(
    private val context: LandscapeContext,
    windModel: DynamicWindModel
) {
    private var soundContext: SoundContext
    private var ambientController: StationAmbientSoundController
    private var windController: WindSoundController
    private val birdMultiController: TweetSoundController
    private val cricketController: CricketsSoundController
    /**
     * NaN compares unequal to every value, so the first astro change always passes the equality
     * check below and reapplies the model.
     */
    private var currentSunElevation = Double.NaN
    private val onLandscapeContextChange = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta
            // A weather change can alter what the sound controllers play even when the sun has not
            // moved, so it skips the elevation comparison.
            if (delta.allChanged || delta.weatherChanged) {
                currentSunElevation = context.momentModel.weatherMoment.sunMoonState.sunPosition.elevation
                reflectModel()
                return
            }
            val momentDelta = delta.momentDelta
            if (momentDelta != null && momentDelta.astroChanged) {
                val sunElevation = context.momentModel.weatherMoment.sunMoonState.sunPosition.elevation
                // Skips work when time moved but the sun did not, for example two astro updates
                // that both report an elevation of 12.5.
                if (currentSunElevation == sunElevation) return
                currentSunElevation = sunElevation
                reflectModel()
            }
        }
    }

    init {
        soundContext = SoundContext(context.soundManager, context)
        ambientController = StationAmbientSoundController(soundContext)
        windController = WindSoundController(soundContext, windModel)
        birdMultiController = TweetSoundController(soundContext)
        cricketController = CricketsSoundController(soundContext)
        // The timer queue is attached only after all four controllers have been constructed with
        // this context.
        soundContext.timerQueue = TimerQueue()
        windController.enabled = false
    }

    private fun reflectModel() {
        // Weather is read into the shared context first, so the controllers that follow update
        // from fresh values rather than the previous moment.
        soundContext.readWeather()
        windController.start()
        birdMultiController.update()
        cricketController.update()
    }

    fun dispose() {
        // Undoes the subscription made in start, so change events stop calling reflectModel on a
        // disposed context.
        context.changeEvent.removeListener(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun setPlay(play: Boolean) {
        soundContext.setPaused(!play)
    }

    fun start() {
        context.changeEvent.addListener(onLandscapeContextChange)
        reflectModel()
    }

}
