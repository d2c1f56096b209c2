/*
 * Shows the valley landscape at midday in a chosen season and checks what the scene builds from a
 * page of named clips: the sheep added under the sheep clip, and whether each fir's snow clip is
 * visible. A replacement sound manager hands out players that record in a map whether each sound
 * path was set active, so the night test can check that the crickets loop started. showIn fixes
 * the time and season and lets the main looper run; only then does it build and show the
 * landscape.
 */
package yo.nativeland.valley

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.android.sound.AudioSoundManager
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.sound.SoundBase
import rs.lib.mp.sound.SoundManager
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.lib.gl.effect.sheep.Sheep
import yo.nativeland.NativeLandscapeTestBase

/**
 * The valley landscape (id com.yowindow.valley) in the season the program's season override
 * gives: sheep graze the meadow except in winter, and the firs carry snow only in winter.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ValleyLandscapeTest : NativeLandscapeTestBase() {
    private lateinit var landscape: ValleyLandscape

    /**
     * Every fir is a clip holding a body clip and a snow clip, and firSnow reads only the snow
     * child's visibility.
     */
    private fun fir(name: String) = clip(name, clip("body"), clip("snow"))

    /** The valley scene: the clips its parts look up by name. */
    private fun valleyPage() = page(
        clip("firs", fir("treeSmall"), fir("treeMedium"), fir("treeBig")),
        clip("sheep", image("SheepShape")),
        clip("windMill", clip("house"), clip("wheel")),
        clip("village", clip("lights")),
    )

    /**
     * The season override is set and the looper idled before show runs, so the landscape is built
     * with that season already in the model.
     */
    private fun showIn(season: String) {
        setTime(13f)
        model.moment.setSeasonOverride(season)
        idle()
        landscape = show(ValleyLandscape(), "com.yowindow.valley", ::valleyPage)
    }

    /**
     * Results come in the order small, medium, big, the same order as the lists the tests compare
     * them with.
     */
    private fun firSnow() = listOf("treeSmall", "treeMedium", "treeBig")
        .map { (sceneClip(landscape, "firs").getChildByName(it) as DisplayObjectContainer).getChildByName("snow").isVisible }

    private fun sheep() = sceneClip(landscape, "sheep").children.filterIsInstance<Sheep>()

    /** Whether each streamed sound plays, by path. */
    private val playing = HashMap<String, Boolean>()

    /** The app's sound manager, its streamed players recording whether they play. */
    override fun soundManager() = object : SoundManager("sound") {
        private val sounds = AudioSoundManager(RuntimeEnvironment.getApplication(), "sound")
        override fun createPool() = sounds.createPool()
        override fun createPlayer(path: String): SoundBase = object : SoundBase(this) {
            override fun load() {}
            // Activation is the only state these players keep; isPlaying reads it back and gives
            // false for a path that was never activated.
            override fun setActive(value: Boolean) { playing[path] = value }
            override fun setEnabled(value: Boolean) {}
            override fun setVolume(value: Float) {}
            override fun setPan(value: Float) {}
            override fun setLooping(value: Boolean) {}
            override fun isPlaying() = playing[path] == true
            override fun getPosition() = 0f
            override fun release() {}
        }
    }

    @Test
    fun sheepGrazeTheMeadowAndFirsStayGreenOutsideWinter() {
        showIn("summer")
        // The check accepts a range of counts, from 15 to 25, rather than one exact number.
        assertTrue(sheep().size in 15..25)
        assertEquals(listOf(false, false, false), firSnow())
    }

    @Test
    fun inWinterTheMeadowIsEmptyAndTheFirsCarrySnow() {
        showIn("winter")
        assertEquals(0, sheep().size)
        assertEquals(listOf(true, true, true), firSnow())
    }

    @Test
    fun cricketsChirpOnASummerNightNorthOfTheTropics() {
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"1609350","name":"Bangkok","latitude":"13.75","longitude":"100.5","e_time_zone":"7:00","season_map":"1.1:summer"}}""")))
        selector.selectLocation("1609350") {}
        // 2 am in Bangkok.
        setTime(3f)
        landscape = show(ValleyLandscape(), "com.yowindow.valley", ::valleyPage)
        // Only the player's setActive(true) for the crickets loop puts true under this path.
        assertEquals(true, playing["core/crickets_loop_1"])
    }
}
