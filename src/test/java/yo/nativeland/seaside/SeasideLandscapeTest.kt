/*
 * Gives the seaside landscape a forecast, shows it at a set local hour, and then moves the time of
 * the same live landscape. Along the way it checks the beacon's light effect, the yacht count, the
 * village lights, fresh cutters and an airplane's speed. showAt sets the time before show, so the
 * first build already matches that hour. The helpers find parts of the shown landscape through
 * parts and sceneClip, and read state from the objects they find.
 */
package yo.nativeland.seaside

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.parts.airplane.Airplane
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.nativeland.NativeLandscapeTestBase
import yo.nativeland.seaside.sea.Cutter
import yo.nativeland.seaside.sea.YachtPart
import yo.nativeland.shared.effects.beaconLight.BeaconLightEffect

/**
 * The seaside landscape (id com.yowindow.seaside) through tomorrow's forecast: the beacon lights up
 * after dark, the yachts sail by day in fair weather, the village lights burn from dusk until bedtime.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SeasideLandscapeTest : NativeLandscapeTestBase() {
    /**
     * Assigned only by showAt; a helper called before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var landscape: SeasideLandscape

    /**
     * lightOf reads the visibility of the light_mc child.
     */
    private fun lamp(name: String) = clip(name, clip("body_mc"), clip("light_mc"))

    /** The seaside scene: the clips its parts look up by name. */
    private fun seasidePage() = page(
        clip("mountains_mc", *(1..5).map { clip("mountain${it}_mc") }.toTypedArray()),
        clip("backLand_mc", clip("ground_mc"), clip("trees_mc")),
        clip("village_mc", *((1..9).map { clip("palm${it}_mc", image("leaf1")) } +
            (1..7).map { lamp("house${it}_mc") } + (1..4).map { lamp("lantern${it}_mc") } +
            clip("greenBack1_mc")).toTypedArray()),
        clip("sea_mc", clip("beacon_mc", clip("body_mc")), clip("masts_mc", image("mast1")),
            clip("channel0_mc"), clip("channel1_mc"), clip("channel2_mc")),
        clip("frontLand_mc", clip("ground_mc"), clip("agava_mc")),
        image("Cutter", true), image("Yacht0", true), image("Yacht1", true), image("Yacht2", true),
        image("BeaconLight_Lamp", true), image("BeaconLight_Ray", true),
    )

    private fun showAt(localHours: Float) {
        setTime(localHours)
        landscape = show(SeasideLandscape(), "com.yowindow.seaside", ::seasidePage)
    }

    /**
     * The effect is looked for among beacon_mc's siblings, not its children. The !! throws if
     * beacon_mc has no parent.
     */
    private fun beaconLit() = sceneClip(landscape, "beacon_mc").parent!!.children.any { it is BeaconLightEffect }

    /**
     * Kept as a list so a later call can be checked against it with in.
     */
    private fun cutters() = parts(landscape.getView()).filterIsInstance<Cutter>()

    private fun yachts() = parts(landscape.getView()).count { it is YachtPart }

    @Test
    fun theBeaconShinesOnlyAtNight() {
        giveForecast()
        showAt(12f)
        assertFalse(beaconLit())
        setTime(22f)
        assertTrue(beaconLit())
        // Back at noon, the effect must be taken away again, not only added once.
        setTime(12f)
        assertFalse(beaconLit())
    }

    @Test
    fun yachtsSailByDayInFairWeatherAndStayInPortInRainAndAtNight() {
        // Hours 14 to 16 inclusive are rainy and overcast; every other hour is clear.
        giveForecast(sky = { h ->
            if (h in 14..16) """{"clouds":{"value":"overcast"},"precipitation":{"type":"rain","intensity":"regular"}}"""
            else """{"clouds":{"value":"clear"}}"""
        })
        showAt(11f)
        // 25 degrees maps to 6 yachts (1 at 1 degree to 7 at 30).
        assertEquals(6, yachts())
        // 15 falls in the rainy hours, so no yacht sails; 17 is past them.
        setTime(15f)
        assertEquals(0, yachts())
        setTime(17f)
        assertEquals(6, yachts())
        // The sky is clear at 23, so only the dark keeps the yachts in.
        setTime(23f)
        assertEquals(0, yachts())
    }

    /**
     * The cast throws ClassCastException if the named child is not a container.
     */
    private fun lightOf(name: String) =
        (sceneClip(landscape, "village_mc").getChildByName(name) as DisplayObjectContainer).getChildByName("light_mc").isVisible

    @Test
    fun villageWindowsAndLanternsAreLitFromDuskUntilEachHouseholdGoesToBed() {
        giveForecast()
        showAt(13f)
        // At 13 nothing burns yet, neither lanterns nor windows.
        assertFalse(lightOf("lantern1_mc"))
        assertFalse(lightOf("house1_mc"))

        // House 1 goes to bed at 22, house 2 at midnight.
        setTime(21f)
        assertTrue(lightOf("lantern1_mc"))
        assertTrue(lightOf("house1_mc"))
        assertTrue(lightOf("house2_mc"))

        setTime(23f)
        assertTrue(lightOf("lantern1_mc"))
        // The lantern stays lit while house 1's window goes dark and house 2's stays on.
        assertFalse(lightOf("house1_mc"))
        assertTrue(lightOf("house2_mc"))
    }

    @Test
    fun cuttersKeepComingInDryWeather() {
        // The same dry, clear sky for every hour the lambda is asked about.
        giveForecast(sky = { """{"clouds":{"value":"clear"},"precipitation":{"type":"no"}}""" })
        showAt(11f)
        // A snapshot of the cutters before the looper runs on.
        val first = cutters()
        // The next cutter comes 5 to 30 s after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // Passes once any cutter is missing from the snapshot; 31 s is one second past the longest
        // gap.
        assertTrue(cutters().any { it !in first })
    }

    /**
     * Depth first in child order; returns null when no Airplane is below c.
     */
    private fun airplane(c: DisplayObjectContainer): Airplane? = c.children.firstNotNullOfOrNull {
        if (it is Airplane) it else if (it is DisplayObjectContainer) airplane(it) else null
    }

    @Test
    fun anAirplaneFliesOnAtTheSpeedItIsSpawnedWith() {
        giveForecast()
        showAt(11f)
        // Set after show and before the spawn, with the AirplaneMc symbol holding one color image.
        YoStage.instance.sceneController.aircraftsTask.spriteTree =
            SpriteTree(texture(), page(Clip("AirplaneMc", listOf(image("color")), symbol = true)))
        // first throws NoSuchElementException if the landscape has no AirplaneSpawner part.
        parts(landscape.getView()).filterIsInstance<AirplaneSpawner>().first().spawnAirplane()
        val airplane = checkNotNull(airplane(landscape.getView().getContainer()))
        val speed = airplane.speed
        airplane.tick(100)
        // Zero tolerance: the speed after a 100 tick must equal the spawned speed exactly.
        assertEquals(speed, airplane.speed, 0f)
    }
}
