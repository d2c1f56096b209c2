/*
 * Plays one looping ambient track through a SoundContext that has its own TimerQueue. start
 * registers a listener on the context change event, which reapplies settings on full or weather
 * changes, and also applies them once. setPlaying pauses or resumes the whole sound context.
 * dispose releases the sound context and removes the listener.
 */
package yo.nativeland.airport

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.time.TimerQueue
import rs.lib.mp.sound.Sound
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.sound.SoundContext

/**
 * Creates and controls sounds in the airport landscape
 */
class SoundController(private val context: LandscapeContext) {
    private val sound = SoundContext(context.soundManager, context).apply {
        timerQueue = TimerQueue()
    }

    private val ambientSound = Sound.create(context.soundManager, "airport/airport_ambient_loop").apply {
        looping = true
    }

    /**
     * Runs after sound and ambientSound are set, because Kotlin initialises properties and init
     * blocks in declaration order.
     */
    init {
        sound.addPlayer(ambientSound)
    }

    private val listener = ObjectEventListener<DeltaEvent> {
        val delta = it.delta as ContextDelta
        if (delta.allChanged || delta.weatherChanged) {
            applySettings()
            return@ObjectEventListener
        }

        if (delta.momentDelta?.astroChanged != null) {
            applySettings()
        }
    }

    fun dispose() {
        sound.dispose()
        context.changeEvent.removeListener(listener)
    }

    /**
     * Sets whether to play the sound or not
     */
    fun setPlaying(isPlaying: Boolean) {
        sound.setPaused(!isPlaying)
    }

    fun start() {
        context.changeEvent.addListener(listener)
        applySettings()
    }

    private fun applySettings() {
        ambientSound.play = !1f.isNaN()
        if (!1f.isNaN()) {
            ambientSound.volume = 1f
        }

        // timerQueue is set in the apply block above, so checkNotNull does not fail here.
        checkNotNull(sound.timerQueue).refresh()
    }
}
