/*
 * Keeps the seaside ambient sound in step with the landscape context. A SoundContext is built on
 * the context's sound manager and refreshed through a CricketsSoundController. After start, a
 * context change that touches everything, the weather, or astronomical moment data makes it
 * re-read the weather and update; other changes are ignored. setPlaying pauses or resumes the
 * sound, and dispose undoes start and releases the SoundContext.
 */
package yo.nativeland.seaside

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import yo.core.location.moment.MomentDelta
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.sound.CricketsSoundController
import yo.lib.mp.gl.sound.SoundContext

class SeasideSoundController(landscapeContext: LandscapeContext) {
    private val context: LandscapeContext = landscapeContext
    private var ambientSound: SoundContext
    private val soundUpdater: CricketsSoundController

    private val soundListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The event's delta is cast to ContextDelta, so any other delta type would throw here.
            val delta = value.delta as ContextDelta
            if (delta.allChanged || delta.weatherChanged) {
                updateSound()
            } else {
                val momentDelta: MomentDelta? = delta.momentDelta
                // A moment change that is not astronomical, or one with no moment delta, leaves
                // the sound as it is.
                if (momentDelta != null && momentDelta.astroChanged) {
                    updateSound()
                }
            }
        }
    }

    init {
        val soundManager = context.soundManager
        this.ambientSound = SoundContext(soundManager, context)
        soundUpdater = CricketsSoundController(ambientSound)
    }

    fun setPlaying(value: Boolean) {
        // Playing maps to not paused, e.g. setPlaying(false) pauses the ambient sound.
        ambientSound.setPaused(!value)
    }

    fun start() {
        context.changeEvent.addListener(soundListener)
        // The first update runs right away rather than waiting for the next context change.
        updateSound()
    }

    fun dispose() {
        context.changeEvent.removeListener(soundListener)
        // The listener is removed before disposal, so a later change event cannot update a
        // disposed SoundContext.
        ambientSound.dispose()
    }

    private fun updateSound() {
        // The weather is read into the sound context first, so the crickets update works from
        // current conditions.
        ambientSound.readWeather()
        soundUpdater.update()
    }
}
