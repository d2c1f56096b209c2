/*
 * Builds the valley's ambient sound: a SoundContext with its own TimerQueue, plus wind, bird,
 * cricket, chime and flock controllers. start subscribes to landscape context changes and applies
 * the current state at once. Later weather, full or astronomical changes re-read the weather and
 * update the controllers. setPlay pauses or resumes the context and chimes; dispose unsubscribes
 * and releases the chime, wind and context.
 */
package yo.lib.sound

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
import yo.nativeland.shared.town.sound.ChimeController

/**
 * Owns the valley sound controllers and forwards landscape changes to them.
 */
class ValleySoundController(
	private val landscapeContext: LandscapeContext,
	windModel: DynamicWindModel
) {

	private val soundContext: SoundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
	private val windController: WindSoundController
	private val birdMultiController: TweetSoundController
	private val cricketController: CricketsSoundController
	private val clockController: ChimeController
    private val sheepFlockController: SheepFlockSoundController


	private val onLandscapeContextChange = object : ObjectEventListener<DeltaEvent> {
		override fun onEvent(value: DeltaEvent) {
			val delta = value.delta as ContextDelta

	        // Only full, weather or astronomical changes trigger a refresh; other deltas are
	        // ignored.
	        if (delta.allChanged || delta.weatherChanged) {
	            reflectModel()
	        } else {
	            if (delta.momentDelta?.astroChanged ?: false) {
	                reflectModel()
	            }
	        }
		}
	}

    init {
        // The controllers schedule through this queue with checkNotNull, so it is set before any
        // of them is built.
        soundContext.timerQueue = TimerQueue()

        windController = WindSoundController(soundContext, windModel)
        windController.enabled = false

        birdMultiController = TweetSoundController(soundContext)
        cricketController = CricketsSoundController(soundContext)
        clockController = ChimeController(landscapeContext.soundManager, landscapeContext)
        // Chimes use the sound manager directly rather than the SoundContext, so setPlay toggles
        // them separately.
        clockController.setVolume(0.1f)

        sheepFlockController = SheepFlockSoundController(soundContext)
        sheepFlockController.pan = 0.5f
    }

    private fun reflectModel() {
	    // Weather is read first, so each controller updated next sees current values.
	    soundContext.readWeather()
	    windController.start()
	    birdMultiController.update()
	    cricketController.update()
	    sheepFlockController.update()
    }

    fun dispose() {
	    landscapeContext.changeEvent.removeListener(onLandscapeContextChange)
	    clockController.dispose()
	    windController.dispose()
	    soundContext.dispose()
    }

    fun setPlay(b: Boolean) {
	    soundContext.setPaused(!b)
	    clockController.setEnabled(b)
    }

    fun start() {
	    landscapeContext.changeEvent.addListener(onLandscapeContextChange)
	    // The state is applied straight after subscribing, so sound starts without waiting for the
	    // first change event.
	    reflectModel()
    }
}
