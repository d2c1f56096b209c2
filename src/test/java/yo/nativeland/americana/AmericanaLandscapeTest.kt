/*
 * Shows the americana landscape at noon on next year's October 31 and counts the PumpkinActor
 * objects anywhere in its view tree. It then moves the same landscape to noon on November 1 and
 * counts again. Each test runs with the street's creatures, men and cars switched off through
 * static switches, and the @After method turns them back on. beforeAttach plants a ready-made
 * asset preload in the street and gives the shared landscape sprite tree the symbols the scene
 * asks for, including both pumpkin symbols. The font texture goes onto the current stage before
 * show.
 */
package yo.nativeland.americana

import android.app.Application
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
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
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbResource
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinActor
import yo.nativeland.NativeLandscapeTestBase
import yo.nativeland.shared.town.street.StreetAssetLoadTask
import yo.nativeland.shared.town.street.StreetLife

/**
 * The americana landscape (id com.yowindow.americana): on Halloween four pumpkins stand in its
 * street, and they are gone the next day. The street's people, cars and animals are switched off:
 * their skeletons are art the repository does not hold.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AmericanaLandscapeTest : NativeLandscapeTestBase() {
    /**
     * This flag is not assigned directly here, unlike isUseMans and isUseCars, so it is reached by
     * reflection. Setting it with a null receiver works only because the field is static.
     */
    private val creatures = StreetLife::class.java.getDeclaredField("isUseCreatures").apply { isAccessible = true }

    @Before
    fun streetWithoutActors() {
        // The switches are static, so they stay set for the rest of the process until
        // streetWithActors runs.
        creatures.set(null, false)
        StreetLife.isUseMans = false
        StreetLife.isUseCars = false
    }

    @After
    fun streetWithActors() {
        // Turns all three back on after each test, so later tests in the same process find the
        // street with its actors.
        creatures.set(null, true)
        StreetLife.isUseMans = true
        StreetLife.isUseCars = true
    }

    /**
     * A clip with 21 child clips, w0 through w20, because the range 0..20 is inclusive.
     */
    private fun windows(name: String) = clip(name, *(0..20).map { clip("w$it") }.toTypedArray())

    /**
     * Each house has a body, a door_day clip holding a door image, and a night and a day set of 21
     * windows. Any extra clips come after these four.
     */
    private fun house(name: String, vararg extra: Clip) = clip(name, *(listOf(clip("body"),
        clip("door_day", image("door")), windows("windows_night"), windows("windows_day")) + extra).toTypedArray())

    /**
     * Returns a list with one clip per name, each holding a body image, so callers spread it into
     * the page.
     */
    private fun parts(vararg names: String) = names.map { clip(it, image("body")) }

    /** The americana scene: the clips its parts look up by name. */
    private fun americanaPage() = page(
        clip("mountains", image("body")), clip("ozerki", image("body")), clip("trees", image("body")),
        clip("waterPump", image("body"), image("vane"), image("wheel")), clip("waterTower", image("body")),
        clip("ground1"),
        clip("secondLine", *(listOf(clip("ground2"), house("antiques"), house("church"),
            house("cinema", clip("marquee", image("background"), image("background_night")), clip("posterFrame_container")),
            house("school"), house("mini_mart"), house("town_hall", clock()), clip("flag", image("body")),
            clip("flag2", image("body"))) + (0..3).map { house("second_line_house_$it") }).toTypedArray()),
        clip("streetLife", *((0..5).map { house("first_line_house_$it", clip("chimney"), clip("garland")) } +
            listOf(house("cafe", clip("garland")), house("shop", image("ladybug")),
                clip("postbox", image("body"), image("flag")), clip("postbox2", image("body"), image("flag"))) +
            parts("bench1", "bench2", "swings", "loungePlace", "grill", "pool", "signForSale", "orangeTree",
                "fruitStall", "basket", "shadow", "flamingo1", "flamingo2") +
            (1..2).map { clip("cafeTable$it", image("body"), image("vase")) } +
            parts(*((1..4).map { "cafeChair$it" } + (1..8).map { "bush$it" } + (1..13).map { "fence$it" } +
                (1..9).map { "thuya$it" }).toTypedArray())).toTypedArray()),
    )

    /**
     * Only the town hall gets this clip, which is passed to house as its extra child.
     */
    private fun clock() = clip("clock", image("face"), image("hour_handle"), image("minute_handle"))

    /** The street's actor assets as its preload hands them on, and the pumpkin symbols. */
    override fun beforeAttach(landscape: Landscape) {
        // The cast throws ClassCastException if the hook is handed another landscape type.
        val street = (landscape as AmericanaLandscape).streetLife
        // Built from an empty page. The sprite task and the armature cache below share this one
        // tree, which holds no actor art.
        val tree = SpriteTree(texture(), page())
        val task = StreetAssetLoadTask(context, "assets://landscape/share/town/town_actors", 1f)
        val sprites = SpriteTreeDiskLoadTask(context.renderer, "town_actors", 2).also { it.spriteTree = tree }
        val armatures = ArmatureFactoryLoadTask("man").also { it.result = ArmatureFactoryCache(tree) }
        // The private field names must match StreetAssetLoadTask's declarations; a rename makes
        // getDeclaredField throw NoSuchFieldException.
        StreetAssetLoadTask::class.java.getDeclaredField("spriteTreeTask").apply { isAccessible = true }.set(task, sprites)
        StreetAssetLoadTask::class.java.getDeclaredField("armatureFactoryTask").apply { isAccessible = true }.set(task, armatures)
        // The street's own preloadTask is replaced by the task whose sub-tasks already carry their
        // results.
        street.javaClass.getDeclaredField("preloadTask").apply { isAccessible = true }.set(street, task)
        // The shared sprite tree is replaced with one holding five symbols. Two of them are
        // pumpkin symbols: PumpkinDay, an image, and PumpkinNight, a clip with body and innerGlow
        // images.
        YoStage.instance.sceneController.landscapeShareTask.spriteTree = SpriteTree(texture(), page(
            Clip("SimpleBird", type = "movieClip", symbol = true), Clip("YoBalloon", balloonParts, symbol = true),
            Clip("Puff2", type = "movieClip", symbol = true), image("PumpkinDay", true),
            Clip("PumpkinNight", listOf(image("body"), image("innerGlow")), symbol = true)))
    }

    /**
     * Counts depth first. A PumpkinActor counts 1 and is not searched further, other containers
     * are searched, and anything else counts 0. A container with one pumpkin and a child container
     * holding two gives 3; an empty one gives 0.
     */
    private fun pumpkins(c: DisplayObjectContainer): Int =
        c.children.sumOf { if (it is PumpkinActor) 1 else if (it is DisplayObjectContainer) pumpkins(it) else 0 }

    /**
     * Returns the first PumpkinActor in child order, depth first, or null when the tree has none.
     */
    private fun pumpkin(c: DisplayObjectContainer): PumpkinActor? = c.children.firstNotNullOfOrNull {
        if (it is PumpkinActor) it else if (it is DisplayObjectContainer) pumpkin(it) else null
    }

    /**
     * Multiplies the epoch day count by TimeUtil.DAY, so 1970-01-03 gives 2 × DAY; the result is
     * assigned to day.
     */
    private fun localDay(date: LocalDate) = date.toEpochDay() * TimeUtil.DAY

    @Test
    fun pumpkinsStandInTheStreetOnHalloweenOnly() {
        // Next year's October 31 is after today, whatever day the test runs.
        val year = LocalDate.now().year + 1
        day = localDay(LocalDate.of(year, 10, 31))
        giveForecast()
        setTime(12f)
        // The water tower's label and the cinema's marquee take the host's small font, its glyphs
        // drawn into the font texture that the app's start hands the current stage.
        context.smallFont = FontStyle("sans-serif", 14)
        // Texture id 0 is registered with the renderer's texture manager before the atlas wraps
        // it.
        val glyphs = MpTexture(context.renderer.textureManager, 0).also { context.renderer.textureManager.register(it) }
        PixiStage.getCurrent().font.setTexture(UiAtlas(glyphs, object : FbAtlas(Any()) {
            // The atlas's one region, the reserved corner that the glyphs keep clear of.
            override val subTextureCount = 1
            // Ignores the index and hands back the same region on every call.
            override fun getSubTexture(index: Int): FbResource = object : FbResource {
                override fun name() = "reserved"
                override fun width() = "2"
                override fun getUrl() = "2"
                override fun getPath() = "0"
                override fun getHash() = "0"
                override fun getFormat() = ""
                override fun getSize() = ""
            }
        }, 0))
        val landscape = show(AmericanaLandscape(), "com.yowindow.americana", ::americanaPage)
        // The four pumpkins are counted anywhere below the view's container, not only among its
        // direct children.
        assertEquals(4, pumpkins(landscape.getView().getContainer()))
        // A pumpkin is measured with its sprites in, so a tap on it hits.
        assertTrue(checkNotNull(pumpkin(landscape.getView().getContainer())?.hitRect).width > 0f)
        // Only the day moves: the same landscape, still shown, has to take its pumpkins away on
        // its own.
        day = localDay(LocalDate.of(year, 11, 1))
        setTime(12f)
        assertEquals(0, pumpkins(landscape.getView().getContainer()))
    }
}
