/*
 * Shows the town landscape, built from a page of named clips, and checks the cafe's light across
 * the night. It also tests a garland controller, a cafe table and a bare man on their own. As in
 * the americana test, the creatures, men and cars are switched off before each test and back on
 * after it. beforeAttach puts a finished asset task, holding an empty sprite tree and an armature
 * cache on that tree, into MainStreet's private armatureLoadTask. The cafe light is read straight
 * from houseLine1.house3.cafeRoom.light.
 */
package yo.nativeland.town

import android.app.Application
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.time.TimeUtil
import rs.lib.mp.dragonBones.ArmatureFactoryCache
import rs.lib.mp.dragonBones.ArmatureFactoryLoadTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.mp.gl.landscape.context.monitor.LandscapeMonitor
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.parts.garland.GarlandController
import yo.nativeland.NativeLandscapeTestBase
import yo.nativeland.shared.town.cafe.CafeSitScript
import yo.nativeland.shared.town.cafe.CafeTable
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.street.StreetAssetLoadTask
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.town.street.MainStreet

/**
 * The town landscape (id com.yowindow.town) through a day: the cafe on the first line opens its
 * lights after dusk and keeps them on past midnight until one o'clock. The street's people, cars
 * and animals are switched off: their skeletons are art the repository does not hold.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class NativeLandTownTest : NativeLandscapeTestBase() {
    /**
     * Set by the tests that show the landscape; the garland tests never touch it.
     */
    private lateinit var landscape: NativeLandTown
    /**
     * A private flag written by reflection; the null receiver in set works because the field is
     * static.
     */
    private val creatures = StreetLife::class.java.getDeclaredField("isUseCreatures").apply { isAccessible = true }

    @Before
    fun streetWithoutActors() {
        // Static switches: they hold for every later test until streetWithActors resets them.
        creatures.set(null, false)
        StreetLife.isUseMans = false
        StreetLife.isUseCars = false
    }

    @After
    fun streetWithActors() {
        // Resets all three after each test, whatever it asserted.
        creatures.set(null, true)
        StreetLife.isUseMans = true
        StreetLife.isUseCars = true
    }

    /**
     * 13 windows, w0 through w12, because the range is inclusive.
     */
    private fun windows(name: String) = clip(name, *(0..12).map { clip("w$it") }.toTypedArray())

    /**
     * Every house, the church and town hall included, gets a clock with a face and both hands.
     */
    private fun house(name: String) = clip(name, clip("body"), clip("door_day", image("door")),
        windows("windows_night"), windows("windows_day"),
        clip("clock", image("face"), image("hour_handle"), image("minute_handle")))

    /**
     * A lamp holds body, light_on and light_off images.
     */
    private fun lamp(name: String) = clip(name, image("body"), image("light_on"), image("light_off"))

    /**
     * Used for tv_tower and cell_tower: a body clip and a lights clip.
     */
    private fun lights(name: String) = clip(name, clip("body"), clip("lights"))

    /** The town scene: the clips its parts look up by name. */
    private fun townPage() = page(
        clip("ground"), clip("ozerki"), lights("tv_tower"), lights("cell_tower"),
        clip("secondLine", *((0..11).map { house("second_line_house_$it") } +
            listOf(house("church"), house("town_hall"))).toTypedArray()),
        clip("streetLife", *((0..8).map { house("first_line_house_$it") } + (1..3).map { clip("gate$it") } +
            (0 until 8).map { image("tree$it") } + (1..2).map { image("fir$it") } +
            listOf(clip("cafe", clip("body"), clip("table1", image("vase")), clip("table2", image("vase")),
                image("chair1"), image("chair2"), image("chair3")), clip("monument", clip("body"), clip("sweeper"), clip("base")),
                clip("booth", clip("body"), clip("container", image("stub")))) +
            (0 until 6).map { clip("lantern$it", lamp("leftLamp"), lamp("rightLamp"), image("body")) }).toTypedArray()),
        image("LanternGroundLightMask", true),
    )

    /** The street's actor assets as its preload hands them on: a sprite tree and no skeletons. */
    override fun beforeAttach(landscape: Landscape) {
        // Throws ClassCastException if the hook gets another landscape type.
        val street = (landscape as NativeLandTown).streetLife
        // Empty page: the sprite task and the armature cache share a tree with no actor art.
        val tree = SpriteTree(texture(), page())
        val task = StreetAssetLoadTask(context, "assets://landscape/share/town/town_actors", 1f)
        val sprites = SpriteTreeDiskLoadTask(context.renderer, "town_actors", 2).also { it.spriteTree = tree }
        val armatures = ArmatureFactoryLoadTask("man").also { it.result = ArmatureFactoryCache(tree) }
        // Field names must match the private declarations; a rename makes getDeclaredField throw
        // NoSuchFieldException.
        StreetAssetLoadTask::class.java.getDeclaredField("spriteTreeTask").apply { isAccessible = true }.set(task, sprites)
        StreetAssetLoadTask::class.java.getDeclaredField("armatureFactoryTask").apply { isAccessible = true }.set(task, armatures)
        // The field is declared on MainStreet, so set throws IllegalArgumentException if
        // streetLife is not a MainStreet.
        MainStreet::class.java.getDeclaredField("armatureLoadTask").apply { isAccessible = true }.set(street, task)
    }

    private fun cafeLit() = landscape.houseLine1.house3.cafeRoom.light.lit

    @Test
    fun theCafeIsLitFromDuskUntilOneInTheMorning() {
        giveForecast()
        setTime(12f)
        landscape = show(NativeLandTown(), "com.yowindow.town", ::townPage)
        // At noon the cafe is dark.
        assertFalse(cafeLit())
        setTime(22f)
        assertTrue(cafeLit())
        // Half past midnight is before the one o'clock cut-off, and 2 is after it.
        setTime(0.5f)
        assertTrue(cafeLit())
        setTime(2f)
        assertFalse(cafeLit())
    }

    @Test
    fun aGarlandFollowsTheMonitorItWasGivenLast() {
        // July 1 of next year, as the epoch day times TimeUtil.DAY.
        day = LocalDate.of(LocalDate.now().year + 1, 7, 1).toEpochDay() * TimeUtil.DAY
        setTime(12f)
        val lights = DisplayObjectContainer()
        val garland = GarlandController(lights, context.renderer.ticker)
        // The first monitor is built for this date.
        garland.setMonitor(LandscapeMonitor(context))
        garland.setColorTransform(null, true)
        // The next monitor is in the New Year season, whatever the date.
        LandscapeMonitor.winterMode = true
        garland.setMonitor(LandscapeMonitor(context))
        LandscapeMonitor.winterMode = false
        // Visible lights show that the garland followed the second, winter monitor.
        assertTrue(lights.isVisible)
    }

    @Test
    fun aGarlandThatWasNeverGivenAMonitorDisposes() {
        val lights = DisplayObjectContainer()
        val garland = GarlandController(lights, context.renderer.ticker)
        // A dispose with no monitor ever given must still run through and hide the lights.
        garland.dispose()
        assertFalse(lights.isVisible)
    }

    @Test
    fun aToastAtATableWithEmptyChairsGoesOnPastThem() {
        giveForecast()
        setTime(12f)
        landscape = show(NativeLandTown(), "com.yowindow.town", ::townPage)
        val street = landscape.streetLife
        // Anonymous subclasses give two bare men on the street's creature context.
        val toaster = object : BaseMan(street.creatureContext) {}
        val neighbour = object : BaseMan(street.creatureContext) {}
        neighbour.script = CafeSitScript(neighbour, null)
        // Three chairs, two of them taken: the toaster's and, past an empty one, his neighbour's.
        val table = CafeTable("table")
        // checkNotNull throws if the street has no cafe; the new table takes the cafe's chairs in
        // order.
        table.chairs.addAll(checkNotNull(street.cafe).chairs)
        table.chairs[0].occupant = toaster
        table.chairs[2].occupant = neighbour
        // Clearing for the toaster must leave both him and his neighbour, past the empty chair 1,
        // seated, so the count stays 2.
        table.clearOthers(toaster)
        assertTrue(table.countOccupied() == 2)
    }

    @Test
    fun aManTurnedLeftWalksLeft() {
        giveForecast()
        setTime(12f)
        landscape = show(NativeLandTown(), "com.yowindow.town", ::townPage)
        val man = object : BaseMan(landscape.streetLife.creatureContext) {}
        // Direction 1 is taken as turned left, checked only through the sign of vx.
        man.direction = 1
        assertTrue(man.vx < 0)
    }
}
