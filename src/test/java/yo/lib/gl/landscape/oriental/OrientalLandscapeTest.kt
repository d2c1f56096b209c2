package yo.lib.gl.landscape.oriental

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.time.RsTimer
import rs.core.time.TimedAction
import rs.core.time.TimerQueue
import rs.lib.android.sound.AudioSoundManager
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.sound.BaseSound
import rs.lib.mp.sound.SoundInstance
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundManagerBase
import yo.lib.mp.gl.animals.horse.HorseActor
import yo.lib.mp.gl.animals.horse.script.GrazeScript
import yo.lib.mp.gl.animals.horse.script.HorseBehaviorScript
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.sound.PondSoundController
import yo.nativeland.NativeLandscapeTestBase

/**
 * The oriental landscape (id com.yowindow.oriental): its brook murmurs while the landscape plays,
 * unless it is freezing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class OrientalLandscapeTest : NativeLandscapeTestBase() {
    /** A sample that records what the landscape asks of it. */
    private class Sample(path: String) : SoundInstance(path) {
        var played = false
        var onHold = false
        override fun createLoadTask(): BaseSound = throw UnsupportedOperationException()
        override fun release() {}
        override fun setVolume2(volume: Float) {}
        override fun setPan(pan: Float) {}
        override fun setPaused(value: Boolean) { onHold = value }
        override fun play2() { played = true }
        override fun stop2() { played = false }
    }

    private val samples = HashMap<String, Sample>()
    private val calls = ArrayList<String>()

    private inner class Pool(manager: SoundManager) : SoundManagerBase(manager) {
        override fun createSound(path: String) = Sample(path).also { samples[path] = it }
        override fun setEnabled(enabled: Boolean) {}
        override fun play(path: String, volume: Float, pan: Float, loopCount: Int) { calls += path }
    }

    /** The app's sound manager, but its pools hand out recording samples. */
    override fun soundManager() = object : SoundManager("sound") {
        private val players = AudioSoundManager(RuntimeEnvironment.getApplication(), "sound")
        override fun createPool(): SoundManagerBase = Pool(this)
        override fun createPlayer(path: String) = players.createPlayer(path)
    }

    @Test
    fun theBrookPlaysWithTheLandscapeAndFallsSilentWhenItFreezes() {
        giveForecast(temperature = -10)
        setTime(12f)
        val landscape = show(OrientalLandscape(), "com.yowindow.oriental") {
            page(clip("house_mc", clip("lantern1_mc", clip("body_mc"), clip("on_mc"), clip("off_mc"))),
                clip("water_mc", clip("waterPart_mc")))
        }
        val brook = samples.getValue("core/brook_loop.ogg")
        assertTrue(brook.played)
        assertFalse(brook.onHold)
        assertEquals(0f, brook.volume, 0f)

        // The thaw also turns the season book from the winter page to the summer one.
        giveForecast(temperature = 15)
        assertEquals(0.2f, brook.volume, 1e-6f)

        landscape.setPlay(false)
        assertTrue(brook.onHold)
    }

    @Test
    fun thePondCallsHeronsBetweenItsGeeseAndCranes() {
        val sounds = SoundContext(context.soundManager, context)
        sounds.timerQueue = TimerQueue()
        // The sun high in summer: the pond is heard.
        setTime(12f)
        sounds.readWeather()
        val pond = PondSoundController(sounds)
        pond.update()
        val next = PondSoundController::class.java.getDeclaredField("pendingEvent").apply { isAccessible = true }
        // Each call, as the timer would run it, draws and plays one pond sound and schedules the next.
        repeat(200) { (next.get(pond) as TimedAction).run(false) }
        assertTrue(calls.any { it.startsWith("core/heron-") })
    }

    @Test
    fun aHorseIdlesForSecondsOfGrazing() {
        val clips = HorseActor.getPrimaryClipSpecs().map {
            FrameSequenceTexture(arrayOf(PointResolver(texture(), Rect2(0f, 0f, 2f, 2f)))).apply { name = it.name }
        }
        val horse = HorseActor(0, clips.toTypedArray())
        horse.headDown = true
        horse.facing = 1
        val behavior = HorseBehaviorScript(horse)
        behavior.play = false
        behavior.start()
        val graze = behavior.getChild() as GrazeScript
        val timer = GrazeScript::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(graze) as RsTimer
        // The graze ends at the first loop end after the timer: 2 to 5 s, now and then 20 to 30 s.
        assertTrue(timer.delay >= 2000L)
    }
}
