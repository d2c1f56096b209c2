/*
 * Runs the landscape's ambient audio: wind, tweets, pond, crickets and a looping brook, all
 * sharing one sound context. `start` subscribes to context changes and plays the brook. After
 * that, each relevant change calls `updateSounds`, which rereads the weather and refreshes every
 * controller. `setEnabled` pauses or resumes the group, and `stop` unsubscribes and disposes it,
 * so `start` must come before `stop`.
 */
package yo.nativeland.oriental

import kotlin.math.max
import kotlin.math.min
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener

class LandscapeSoundController(private val landscapeContext: yo.lib.mp.gl.landscape.context.LandscapeContext, windModel: yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel) {
    private var soundGroup: yo.lib.mp.gl.sound.SoundContext
    private var windSound: yo.lib.mp.gl.sound.WindSoundController
    private val ambientSound: yo.lib.mp.gl.sound.TweetSoundController
    private val pondController: yo.lib.sound.PondSoundController
    private val waterSound: yo.lib.mp.gl.sound.CricketsSoundController
    private val brookLoop: rs.lib.mp.sound.LoopSound
    private val landscapeListener: ObjectEventListener<Any?>

    init {
        val soundManager = landscapeContext.soundManager
        val soundContext = yo.lib.mp.gl.sound.SoundContext(soundManager, landscapeContext)
        soundContext.timerQueue = rs.core.time.TimerQueue()
        windSound = yo.lib.mp.gl.sound.WindSoundController(soundContext, windModel)
        ambientSound = yo.lib.mp.gl.sound.TweetSoundController(soundContext)
        pondController = yo.lib.sound.PondSoundController(soundContext)
        waterSound = yo.lib.mp.gl.sound.CricketsSoundController(soundContext)
        this.soundGroup = soundContext
        brookLoop = rs.lib.mp.sound.SoundManagerBase.createLoop(soundManager, "core/brook_loop.ogg")
        // Registered so the pause and dispose of the landscape's sounds reach the brook too.
        soundContext.addLoop(brookLoop)
        landscapeListener = object : ObjectEventListener<Any?> {
            private fun handleDelta(value: DeltaEvent) {
                val delta = value.delta as yo.lib.mp.gl.landscape.context.ContextDelta
                // Only full, weather or moment changes refresh the sounds; other deltas are
                // ignored.
                if (delta.allChanged || delta.weatherChanged) {
                    updateSounds()
                } else if (delta.momentDelta != null) {
                    updateSounds()
                }
            }

            override fun onEvent(value: Any?) {
                // Any event value that is not a DeltaEvent throws ClassCastException here.
                handleDelta(value as DeltaEvent)
            }
        }
    }

    fun stop() {
        landscapeContext.changeEvent.remove(landscapeListener)
        // The wind controller is disposed separately before the shared context.
        windSound.dispose()
        soundGroup.dispose()
    }

    fun setEnabled(value: Boolean) {
        soundGroup.setPaused(!value)
    }

    fun start() {
        landscapeContext.changeEvent.add(landscapeListener)
        updateSounds()
        brookLoop.play()
    }

    private fun updateSounds() {
        soundGroup.readWeather()
        windSound.start()
        // The brook stays silent when it is freezing
        var brookVolume: Float = if (soundGroup.temperature.isNaN() || soundGroup.temperature > -2) 1f else Float.NaN
        val isBrookSilent = brookVolume.isNaN()
        if (!isBrookSilent) {
            // An audible brook therefore plays at 1 · 0.2 = 0.2 volume, clamped to 0..1.
            brookVolume = min(1f, max(0f, brookVolume * 0.2f))
            brookLoop.pitch = 1f
            brookLoop.volume = brookVolume
        }
        brookLoop.update()
        // Muting is applied after `update`, so a cold brook stays loaded but silent.
        brookLoop.setMuted(isBrookSilent)
        ambientSound.update()
        pondController.update()
        waterSound.update()
    }
}
