package yo.nativeland.village

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.mp.gl.core.Projection2
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.nativeland.NativeLandscapeTestBase
import yo.nativeland.shared.NativeLandRegistry
import yo.nativeland.village.cat.CatFishing
import yo.nativeland.village.cow.Cow
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.dog.DogHumanBench
import yo.nativeland.village.dog.DogRoam
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBenchScript
import yo.nativeland.village.grandpa.GrandpaBench
import yo.nativeland.village.grandpa.GrandpaFishing
import yo.nativeland.village.interactions.FishingCatInteraction
import yo.nativeland.village.pig.Pig
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaArtist
import yo.nativeland.village.grandpa.GrandpaWander
import yo.nativeland.village.human.ScriptHuman
import yo.nativeland.village.map.VillageLevel

/**
 * The village (id com.yowindow.village2) as the program's registry builds it, its part tree built
 * and its arena built as its preload builds it. The arena's start needs the door, well and tree
 * skeletons from the landscape's zip, which the repository does not hold, and plays them through the
 * native Spine runtime, which does not run under Robolectric; so the village is not shown: its
 * animals, the spawners of its small creatures and grandpa's choice of activities are driven
 * through the arena by the moment model's clock, season and forecast, and its characters' scripts
 * meet through the arena's events up to the first command that plays a skeleton.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class VillageLandscapeTest : NativeLandscapeTestBase() {

    private fun village(season: String): VillageLandscape {
        model.moment.setSeasonOverride(season)
        idle()
        NativeLandRegistry.registerParts(context)
        val landscape = checkNotNull(context.landscapePart.getBuilder("com.yowindow.village2"))() as VillageLandscape
        // The manifest the landscape's files give its info: the surprises it offers.
        val info = LandscapeInfo("com.yowindow.village2")
        info.setManifest(LandscapeManifest.parse("""{"actions":[{"id":"snowman"},{"id":"swim"},{"id":"scythe"},{"id":"photo"}]}"""))
        landscape.initialize(context, info)
        // The arena is built as its preload builds it (its spawners, its skeleton manager); the
        // program's load goes on to the door skeleton, whose file is not here (see above).
        landscape.villageArena.initialize()
        return landscape
    }

    @Test
    fun theCattleAreActiveAtNightAndTheWinterKeepsThemFromThePasture() {
        val arena = village("summer").villageArena
        // The cow as the arena's start creates it.
        val cow = Cow(arena)
        setTime(13f)
        assertFalse(cow.isActive)
        assertTrue(cow.isNotWinter)
        setTime(1f)
        assertTrue(cow.isActive)
        model.moment.setSeasonOverride("winter")
        idle()
        assertFalse(cow.isNotWinter)
    }

    @Test
    fun butterfliesComeOnAWarmWindyDayAndMothsOnADryNight() {
        val butterflies = village("summer").villageArena.butterflyManager
        giveForecast(temperature = 25, windSpeed = 12)
        setTime(13f)
        assertEquals(listOf(true, false), listOf(butterflies.isDaytimeSpawn, butterflies.isNightTime))
        setTime(2f)
        assertEquals(listOf(false, true), listOf(butterflies.isDaytimeSpawn, butterflies.isNightTime))

        // A calm or a cool day brings none, and rain keeps the moths away at night.
        giveForecast(temperature = 25, windSpeed = 3)
        setTime(13f)
        assertFalse(butterflies.isDaytimeSpawn)
        giveForecast(temperature = 10, windSpeed = 12)
        setTime(13f)
        assertFalse(butterflies.isDaytimeSpawn)
        giveForecast(windSpeed = 12, sky = { """{"clouds":{"value":"overcast"},"precipitation":{"type":"rain","intensity":"regular"}}""" })
        setTime(2f)
        assertFalse(butterflies.isNightTime)
    }

    @Test
    fun theSurprisesOnOfferFollowTheSeason() {
        val landscape = village("summer")
        assertEquals(listOf("swim", "scythe", "photo"), landscape.getActions().map { it.id })
        model.moment.setSeasonOverride("winter")
        idle()
        assertEquals(listOf("snowman", "photo"), landscape.getActions().map { it.id })
        model.moment.setSeasonOverride("spring")
        idle()
        assertEquals(listOf("swim", "photo"), landscape.getActions().map { it.id })
    }

    @Test
    fun grandpasWinterGamesGoOnInFallingSnowAndStopInRainAndTheFieldWorkWaitsForSummer() {
        val arena = village("winter").villageArena
        // Grandpa as the arena's start creates him; his wander picks among the activities that
        // can run now.
        val grandpa = GrandpaActor(arena)
        val candidates = GrandpaWander::class.java.getDeclaredMethod("getCandidateHumans").apply { isAccessible = true }
        fun canRun() = (candidates.invoke(GrandpaWander()) as Array<*>).map { it as ScriptHuman }
            .onEach { it.actor = grandpa }.filter { it.canMove() }.map { it.javaClass.simpleName }.toSet()
        val winterGames = setOf("GrandpaWinterFishing", "GrandpaPigSledding", "GrandpaSkiPart", "IceSkatingScene", "GrandpaSnowman")
        val fieldWork = setOf("MowingScene", "GrandpaMushrooms", "GrandpaDigging", "GrandpaFishing")

        giveForecast(temperature = -5, sky = { """{"clouds":{"value":"overcast"},"precipitation":{"type":"snow","intensity":"regular"}}""" })
        setTime(12f)
        assertTrue(context.weather.sky.precipitation.isSnow())
        assertTrue(canRun().containsAll(winterGames + "GrandpaBench"))
        assertTrue(canRun().intersect(fieldWork).isEmpty())

        giveForecast(temperature = 1, sky = { """{"clouds":{"value":"overcast"},"precipitation":{"type":"rain","intensity":"regular"}}""" })
        setTime(12f)
        assertTrue(canRun().intersect(winterGames + "GrandpaBench").isEmpty())

        model.moment.setSeasonOverride("summer")
        giveForecast()
        setTime(12f)
        assertTrue(canRun().containsAll(fieldWork))
        assertTrue(canRun().intersect(winterGames).isEmpty())
    }

    @Test
    fun theDogByGrandpasBenchAsksToBePettedAndGrandpaSittingIdleTakesItUp() {
        val landscape = village("summer")
        val arena = landscape.villageArena
        // The view's projector, which the landscape's attach gives it; the dog's constructor reads it.
        landscape.getView().projector = Projection2().apply { setFocalLength(570f) }
        // The actors that the bench's and the dog's scripts reach, as the arena's start creates them.
        arena.grandpa = GrandpaActor(arena)
        arena.grandma = Grandma(arena)
        arena.pig = Pig(arena)
        arena.dog = Dog(arena)
        // Grandpa sits on the bench; while he is there the dog's roam may take the spot by him,
        // and there it runs the spot's script.
        val bench = GrandpaBench(0)
        arena.grandpa.runScript(bench)
        val spot = DogHumanBench(ElderVillager.GRANDPA, DogRoam(arena.dog))
        assertTrue(spot.isFinished())
        val dog = spot.buildScript(arena.dog) as ArenaScript
        arena.dog.runScript(dog)

        // The dog asks, grandpa (idle on the bench) answers, and both wait at the petting's first
        // barrier with grandpa's petting next.
        dog.think()
        assertEquals(setOf(bench), dog.observers)
        assertEquals(listOf(BarrierCommand::class, BarrierCommand::class),
            listOf(dog.commandQueue.currentType, bench.commandQueue.currentType))
        assertEquals("bench/pet_dog", (bench.commandQueue.commands.single() as GrandpaBench.ActionCommand).actionName)
    }

    @Test
    fun grandpaCaughtAsleepByTheFishingCatMeetsItAtABarrierFirst() {
        val arena = village("summer").villageArena
        val fishing = GrandpaFishing()
        fishing.actor = GrandpaActor(arena)
        FishingCatInteraction(CatFishing(), fishing).thinkingB(fishing)
        assertEquals(BarrierCommand::class, fishing.commandQueue.commands.first()::class)
    }

    @Test
    fun grandmaOnTheBenchAnswersGrandpaTheArtist() {
        val landscape = village("summer")
        val arena = landscape.villageArena
        landscape.getView().projector = Projection2().apply { setFocalLength(570f) }
        arena.grandpa = GrandpaActor(arena)
        arena.grandma = Grandma(arena)
        arena.grandma.runScript(GrandmaBenchScript())
        val answers = mutableListOf<Int>()
        arena.sceneState.addListener("interaction_response") { answers += (it as EventDispatcher.Event).delay }

        // The artist's Mona Lisa variant asks grandma on the bench to sit for him; she agrees.
        val artist = GrandpaArtist(1)
        artist.actor = arena.grandpa
        arena.sceneState.dispatch(EventDispatcher.Event("interaction_request", artist))
        assertEquals(listOf(1), answers)
    }

    @Test
    fun theSeasonShotsPathLineIsTheRoadWithTheLawnRightBelowIt() {
        val arena = village("summer").villageArena
        val (lawn, path) = arena.getLines().run { getLawnLine().offset to getPathLine() }
        assertEquals(VillageLevel.LevelId.ROAD, (path as VillageLevel).levelId)
        assertTrue(arena.villageMap.levels.none { it.offset > lawn && it.offset < path.offset })
    }
}
