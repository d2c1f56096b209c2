package yo.nativeland.valley

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.mp.pixi.DisplayObjectContainer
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

    private fun fir(name: String) = clip(name, clip("body"), clip("snow"))

    /** The valley scene: the clips its parts look up by name. */
    private fun valleyPage() = page(
        clip("firs", fir("treeSmall"), fir("treeMedium"), fir("treeBig")),
        clip("sheep", image("SheepShape")),
        clip("windMill", clip("house"), clip("wheel")),
        clip("village", clip("lights")),
    )

    private fun showIn(season: String) {
        setTime(13f)
        model.moment.setSeasonOverride(season)
        idle()
        landscape = show(ValleyLandscape(), "com.yowindow.valley", ::valleyPage)
    }

    private fun firSnow() = listOf("treeSmall", "treeMedium", "treeBig")
        .map { (sceneClip(landscape, "firs").getChildByName(it) as DisplayObjectContainer).getChildByName("snow").isVisible }

    private fun sheep() = sceneClip(landscape, "sheep").children.filterIsInstance<Sheep>()

    @Test
    fun sheepGrazeTheMeadowAndFirsStayGreenOutsideWinter() {
        showIn("summer")
        assertTrue(sheep().size in 15..25)
        assertEquals(listOf(false, false, false), firSnow())
    }

    @Test
    fun inWinterTheMeadowIsEmptyAndTheFirsCarrySnow() {
        showIn("winter")
        assertEquals(0, sheep().size)
        assertEquals(listOf(true, true, true), firSnow())
    }
}
