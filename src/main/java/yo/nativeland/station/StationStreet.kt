/*
 * Populates the station street. onLoaded reads the sprite tree and armature factory from the task
 * made in createPreloadTask, so that task must finish first. It then lays out one RandomStreet, a
 * lantern line, four benches and three wait areas, and last attaches the house line and turns ten
 * house and terminal doors into gate locations. Weather changes show or hide bench1 and add it to
 * or drop it from the bench list. spawnPassengers routes a train's passengers from random wait
 * areas, and clearActors removes waiting men and about half the seated ones.
 */
package yo.nativeland.station

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.task.Task2
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.VectorPoint
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.shared.town.lantern.Lanterns
import yo.nativeland.shared.town.man.ManRouteScript
import yo.nativeland.shared.town.street.StreetAssetLoadTask
import yo.nativeland.shared.town.street.HouseDoorStreet
import yo.nativeland.shared.town.street.GhostsController
import yo.nativeland.shared.town.street.MotorbikeStreet
import yo.nativeland.shared.town.street.StreetPopulator
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetBase
import yo.nativeland.shared.town.street.StreetEntry
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.bench.StreetBench
import yo.nativeland.shared.town.train.PassengerTrain
import yo.nativeland.shared.town.waitarea.WaitArea

/**
 * RandomStreet life for the station scene: one street, four benches, three wait areas and gates at the
 * house and terminal doors.
 */
class StationStreet(path: String) : StreetLife(path) {

    /**
     * Empty, so setupStreets and intersections get no fixed entries. Gates are registered later in
     * initGateLocations.
     */
    private val gateLocations = arrayOf<StreetEntry>()
    /**
     * The single street. roads[0] and streetList[0] both resolve to it and are cast to
     * RandomStreet.
     */
    private val streets2 = arrayOf<StreetBase>(RandomStreet(0f, 1800f, 780f, 790f))
    /**
     * Only bench1 is kept, because only it follows the weather. doContextChange reads it, so
     * onLoaded must have run first.
     */
    private lateinit var bench1: StreetBench
    private lateinit var classicTownActorsPreloadTask: StreetAssetLoadTask

    override fun createPreloadTask(): Task2 {
        // Its 1.7916666f scale is the same dpi value TrainCollectionLoadTask uses for its
        // skeletons.
        classicTownActorsPreloadTask = StreetAssetLoadTask(context, "assets://landscape/share/town/town_actors", 1.7916666f)
        return classicTownActorsPreloadTask
    }

    override fun doContextChange(delta: ContextDelta) {
        super.doContextChange(delta)
        val covered = context.weather.sky.precipitation.isActive()
        val visible = !covered
        bench1.isVisible = visible
        // The bench is added or removed only when its list membership differs from its visibility,
        // so repeated weather updates never add it twice.
        if (hasBench(bench1) != visible) {
            if (!covered) {
                addBench(bench1)
            } else {
                removeBench(bench1)
            }
        }
    }

    override fun doSpecialEvent(key: String): Boolean {
        // Key q spawns a bicycle. Keys w and e are consumed and do nothing. Any other key returns
        // false.
        if (key == "q") {
            onKeyQ()
            return true
        } else if (key == "w") {
            onKeyW()
            return true
        } else if (key == "e") {
            onKeyE()
            return true
        }
        return false
    }

    private fun onKeyQ() {
        bicycleController?.spawn(false)
    }

    private fun onKeyW() {

    }

    private fun onKeyE() {
    }

    private fun initGateLocations() {
        val street1 = streetList[0] as RandomStreet
        val landscape = landscape as StationLandscape
        // Ten gates, one for each of houses 1, 2, 3, 4, 5, 7 and 8 and one for each of the three
        // terminal doors. These doors exist only after houseLine.attach() in onLoaded.
        val gates = arrayOf(
            HouseDoorStreet(this, landscape.houseLine.house1.door, "house1", street1, null), HouseDoorStreet(
                this,
                landscape.houseLine.house2.door,
                "house2",
                street1,
                null
            ), HouseDoorStreet(this, landscape.houseLine.house3.door, "house3", street1, null
            ), HouseDoorStreet(this, landscape.houseLine.terminal.door1, "terminal1", street1, null
            ), HouseDoorStreet(this, landscape.houseLine.terminal.door2, "terminal2", street1, null
            ), HouseDoorStreet(this, landscape.houseLine.terminal.door3, "terminal3", street1, null
            ), HouseDoorStreet(this, landscape.houseLine.house4.door, "house4", street1, null
            ), HouseDoorStreet(this, landscape.houseLine.house5.door, "house5", street1, null
            ), HouseDoorStreet(this, landscape.houseLine.house7.door, "house7", street1, null
            ), HouseDoorStreet(this, landscape.houseLine.house8.door, "house8", street1, null)
        )
        for (gate in gates) {
            // Each gate is registered both as a location manager and as a location.
            addLocationManager(gate)
            addLocation(gate)
        }
    }


    override fun onLoaded() {
        actorsSpriteTree = classicTownActorsPreloadTask.getSpriteTree()
        dragonBonesContext = classicTownActorsPreloadTask.getArmatureFactory()

        roads = streets2.toList()
        intersections = gateLocations.toList()
        setupStreets(streets2, gateLocations)

        val landscape = this.landscape as StationLandscape

        // The depth scale at z = scale * 1165, divided by the projector zoom, sizes the lanterns
        // for that depth. checkNotNull throws if there is no projector.
        val factor = checkNotNull(view.projector).getDepthScale(scale * 1165f)
        val lampLine = Lanterns(1, 5, factor / view.projector.zoom, landscape.windModel)
        add(lampLine)

        val street1 = roads[0] as RandomStreet
        lengthScale = street1.z1


        // All four benches share this depth and worldX and differ only in screenXRange. With scale
        // 1, bench1 spans screen x 320 to 340.
        val benchZ = scale * 791
        val benchX = scale * 1150

        val bench1 = StreetBench(this, street1, "bench1", 170f, 2)
        bench1.worldZ = benchZ
        bench1.spacing = 0.5f
        bench1.worldX = benchX
        bench1.screenXRange = FloatRange(scale * 320, scale * 340)
        add(bench1)
        val covered = context.weather.sky.precipitation.isActive()
        // Starting state matches doContextChange: hidden and left out of the bench list while
        // precipitation is active.
        bench1.isVisible = !covered
        if (!covered) {
            addBench(bench1)
        }
        this.bench1 = bench1

        val bench2 = StreetBench(this, street1, "bench2", 170f, 2)
        // Benches 2 to 4 ignore weather and stay in the bench list whatever the sky.
        bench2.setWeatherCheckEnabled(false)
        bench2.worldZ = benchZ
        bench2.spacing = 0.5f
        bench2.worldX = benchX
        bench2.screenXRange = FloatRange(scale * 489, scale * 512)
        add(bench2)
        addBench(bench2)

        val bench3 = StreetBench(this, street1, "bench3", 170f, 2)
        bench3.setWeatherCheckEnabled(false)
        bench3.worldZ = benchZ
        bench3.spacing = 0.5f
        bench3.worldX = benchX
        bench3.screenXRange = FloatRange(scale * 592, scale * 612)
        add(bench3)
        addBench(bench3)

        val bench4 = StreetBench(this, street1, "bench4", 170f, 2)
        bench4.setWeatherCheckEnabled(false)
        bench4.worldZ = benchZ
        bench4.spacing = 0.5f
        bench4.worldX = benchX
        bench4.screenXRange = FloatRange(scale * 874, scale * 905)
        add(bench4)
        addBench(bench4)


        val flowers = GroundPart2("flowers", 170f)
        add(flowers)

        // Three wait areas cover x 110–365, 450–640 and 800–1000 (times scale). Each runs across
        // the street from z2 to z1.
        var startX = scale * 110
        var endX = scale * 365
        waitAreas.add(
            WaitArea(
                this,
                street1,
                startX,
                street1.z2,
                endX,
                street1.z1
            )
        )

        startX = scale * 450
        endX = scale * 640
        waitAreas.add(
            WaitArea(
                this,
                street1,
                startX,
                street1.z2,
                endX,
                street1.z1
            )
        )

        startX = scale * 800
        endX = scale * 1000
        waitAreas.add(
            WaitArea(
                this,
                street1,
                startX,
                street1.z2,
                endX,
                street1.z1
            )
        )

        // Runs last, after streets and the landscape cast are set up. The gates take the houses'
        // doors, which the houses make when first attached: their line is attached first.
        landscape.houseLine.attach()
        initGateLocations()
    }

    /**
     * Returns the streets2 array itself.
     */
    val streetList: Array<StreetBase>
        get() = streets2

    fun spawnPassengers(train: PassengerTrain) {
        val menController = checkNotNull(menController)

        // The passenger count is speedFactor * 12, truncated. A factor of 0.75 gives 9 passengers,
        // and any factor below 1/12 gives none.
        val n = (train.speedFactor * 12).toInt()
        for (i in 0 until n) {
            val man = menController.createWanderingMan()
            // Picks one wait area uniformly as the starting point.
            val k = (Random.nextDouble() * waitAreas.size).toInt()
            val location1 = waitAreas.get(k).createLocation()
            val k2 = Random.nextDouble()
            // About 30% of passengers head for a street entrance. For example, a man waiting at x
            // 100 on a view 800 wide takes end 1. The rest head for a randomly chosen registered
            // location.
            val location2 = if (k2 < 0.3) {
                val street = roads[0] as RandomStreet
                // Passengers leave through the street end nearest to where they waited
                val end = if (location1.x < landscapeView.width / 2) 1 else 2
                menController.randomiseStreetEntrance(street, end)
            } else {
                locations[(Random.nextFloat() * locations.size).toInt()]
            }
            // The route runs from the wait-area location to the chosen destination, and the man
            // follows it through a ManRouteScript.
            val builder = menController.routeFinder.findRoute(location1, location2)
            val route = builder
            man.runScript(ManRouteScript(man, route))
        }
    }

    fun clearActors() {
        for (waitArea in waitAreas) {
            waitArea.disposeMen()
        }
        // Only occupied seats whose script is running are considered, and each of those men is
        // disposed with probability 0.5.
        for (bench in benches) {
            for (seat in bench.seats) {
                if (seat.man != null && seat.scriptRunning) {
                    if (Random.nextDouble() < 0.5) {
                        seat.man!!.dispose()
                    }
                }
            }
        }
    }

    /**
     * People on this street come from a StreetPeopleSpawner built around this street.
     */
    override fun createMenController(): StreetPopulator = StreetPeopleSpawner(this)

    /**
     * Returns null, so this street has no controller of this type.
     */
    override fun createPeopleController(): MotorbikeStreet? = null

    /**
     * A new controller with the same four fixed points.
     */
    override fun createSceneController(): GhostsController {
        val ghostsController = GhostsController(this)
        // These points are passed unscaled, unlike the scale-multiplied positions used elsewhere
        // in this class.
        ghostsController.vectorPoints = (
            arrayOf(
                VectorPoint.create(714f, 1166f),
                VectorPoint.create(900f, 1018f),
                VectorPoint.create(900f, 1145f),
                VectorPoint.create(665f, 982f)
            )
        )
        return ghostsController
    }
}
