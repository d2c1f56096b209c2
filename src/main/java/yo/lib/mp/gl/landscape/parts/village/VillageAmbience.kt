/*
 * Builds and drives the sound layer of a village landscape: a shared sound context with its own
 * timer queue, controllers for wind, tweets, dogs, village animals and crickets, and a looping
 * background track. Nothing updates until start registers a listener on the landscape context's
 * change event and runs a first update. After that, weather or full changes, and moment changes
 * with an astro change, make the context re-read the weather and every controller update. dispose
 * removes the listener before freeing the wind controller, sound context and loop.
 */
package yo.lib.mp.gl.landscape.parts.village

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.time.TimerQueue
import rs.core.util.StringUtil
import rs.lib.mp.sound.LoopSound
import rs.lib.mp.sound.SoundManagerBase
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.mp.gl.sound.CricketsSoundController
import yo.lib.mp.gl.sound.DogSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.TweetSoundController
import yo.lib.mp.gl.sound.WindSoundController

class VillageAmbience(
    private val context: LandscapeContext,
    windModel: DynamicWindModel,
) {
    private val soundContext: SoundContext
    private val windSound: WindSoundController
    private val ambientSound: TweetSoundController
    val birdSounds: DogSoundController
    private val villageSound: VillageSoundScheduler
    private val animalSounds: CricketsSoundController
    private val loopSound: LoopSound
    private val tickListener: ObjectEventListener<DeltaEvent>

    init {
        // Throws IllegalStateException when the landscape context has no sound manager.
        val soundManager = checkNotNull(context.soundManager)
        soundContext = SoundContext(soundManager, context)
        windSound = WindSoundController(soundContext, windModel)

        // The controllers built after this line are created only once the shared context has this
        // queue.
        soundContext.timerQueue = TimerQueue()
        ambientSound = TweetSoundController(soundContext)
        birdSounds = DogSoundController(soundContext)
        villageSound = VillageSoundScheduler(soundContext)
        animalSounds = CricketsSoundController(soundContext)
        // The loop is registered with the sound context, and the stage name is used as its name.
        loopSound = SoundManagerBase.createLoop(soundManager, baseFolder + "/naked_loop.ogg")
        loopSound.name = context.stage.name
        soundContext.addLoop(loopSound)
        // A null stage name becomes an empty string.
        windSound.setSound(context.stage.name.orEmpty())

        tickListener = object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                // The cast throws if the event carries another kind of delta.
                val delta: ContextDelta = value.delta as ContextDelta
                if (delta.allChanged || delta.weatherChanged) {
                    updateSounds()
                    return
                }
                // Other changes trigger a refresh only when the moment delta reports an astro
                // change.
                val momentDelta = delta.momentDelta
                if (momentDelta != null && momentDelta.astroChanged) {
                    updateSounds()
                }
            }
        }
    }

    private fun updateSounds() {
        // Weather is read first so the controllers below work from fresh values.
        soundContext.readWeather()
        windSound.start()
        ambientSound.update()
        birdSounds.update()
        villageSound.update()
        animalSounds.update()
    }

    fun dispose() {
        // The listener goes first so no update can reach controllers that are being disposed.
        context.changeEvent.removeListener(tickListener)
        windSound.dispose()
        soundContext.dispose()
        loopSound.dispose()
    }

    fun setSoundEnabled(enabled: Boolean) {
        // Disabling sound pauses the shared context.
        soundContext.setPaused(!enabled)
    }

    fun start() {
        context.changeEvent.addListener(tickListener)
        updateSounds()
    }

    companion object {
        private const val baseFolder = "core"
        /**
         * Sample names used by VillageSoundScheduler, which picks random elements from them.
         */
        val mooSounds: Array<String> = StringUtil.numberedNames("$baseFolder/moo_far-0", 3, 1)

        val roosterSounds: Array<String> = StringUtil.numberedNames("$baseFolder/rooster-0", 3, 1)
        val henSounds: Array<String> = StringUtil.numberedNames("$baseFolder/hen-0", 4, 1)
        val goatSound: String = "$baseFolder/goat_far"
    }
}
