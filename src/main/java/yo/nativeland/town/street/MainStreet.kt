/*
 * Sets up the life of the main town street: its street layout, entry slots, house-door gates, cafe
 * seating, car spawning and a scene controller with fixed points. Loading runs in a set order.
 * createPreloadTask starts an actor asset load and keeps the task in armatureLoadTask. onLoaded
 * takes the sprite tree and armature factory from that task, attaches the first house line, builds
 * the streets from streets3 and gateLocations, then adds the gates, the cafe and the avenue
 * points. clearLocations cancels a load that is still running and disposes an owned sprite tree
 * before the base cleanup, while doSpecialEvent maps single-letter codes to stopping one of three
 * spawning controllers.
 */
package yo.nativeland.town.street

import rs.core.p
import rs.core.task.Task2
import yo.lib.mp.gl.landscape.core.VectorPoint
import yo.nativeland.shared.town.cafe.CafeChairLocation
import yo.nativeland.shared.town.cafe.CafeManager
import yo.nativeland.shared.town.cafe.CafeTable
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.street.GhostsController
import yo.nativeland.shared.town.street.HouseDoorStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetAssetLoadTask
import yo.nativeland.shared.town.street.StreetBase
import yo.nativeland.shared.town.street.StreetCarSpawner
import yo.nativeland.shared.town.street.StreetEntry
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.shared.town.street.StreetSegment
import yo.nativeland.shared.town.street.StreetSlot
import yo.nativeland.town.NativeLandTown

class MainStreet(path: String) : StreetLife(path) {
    /**
     * Layout handed to setupStreets in onLoaded: six full-width streets that share the same first
     * two arguments (three StreetWithLanes with their StreetSlot lanes and three RandomStreet),
     * followed by four StreetSegment pieces.
     */
    private val streets3 = arrayOf<StreetBase>(
        StreetWithLanes(-292f, 1500f, 786f, 763f, arrayOf(
            StreetSlot(1, 786f, 786f),
            StreetSlot(2, 763f, 763f)
        )),
        RandomStreet(-292f, 1500f, 805f),
        RandomStreet(-292f, 1500f, 940f),
        StreetWithLanes(-292f, 1500f, 945f, 945f, arrayOf(
            StreetSlot(2, 945f)
        )), StreetWithLanes(-292f, 1500f, 1130f, 1130f, arrayOf(
            StreetSlot(1, 1130f)
        )), RandomStreet(-292f, 1500f, 1150f),
        StreetSegment(295f, 290f, 10f, 50f, 1150f, 805f),
        StreetSegment(510f, 500f, 60f, 50f, 940f, 805f),
        StreetSegment(570f, 570f, 50f, 40f, 940f, 805f),
        StreetSegment(847f, 862f, 40f, 58f, 1150f, 805f)
    )

    /**
     * Twenty-two StreetEntry pairs passed with streets3 to setupStreets: first values run 0 to 5
     * when the second value is 0 or 3, and 0 to 4 when it is 1 or 2.
     */
    private val gateLocations = arrayOf(
        StreetEntry(0, 0), StreetEntry(1, 0), StreetEntry(2, 0), StreetEntry(3, 0), StreetEntry(4, 0), StreetEntry(5, 0),
        StreetEntry(0, 1), StreetEntry(1, 1), StreetEntry(2, 1), StreetEntry(3, 1), StreetEntry(4, 1),
        StreetEntry(0, 2), StreetEntry(1, 2), StreetEntry(2, 2), StreetEntry(3, 2), StreetEntry(4, 2),
        StreetEntry(0, 3), StreetEntry(1, 3), StreetEntry(2, 3), StreetEntry(3, 3), StreetEntry(4, 3), StreetEntry(5, 3)
    )

    init {
        setDistance(400f)
    }

    /**
     * Builds the cafe seating and stores the manager in this.cafe. It needs the first house line
     * attached, since it takes house3's cafeRoom. Table1 gets chair1, and table2 gets chair2 and
     * chair3. Each chair is linked both ways (chair.cafe, chair.table, table.chairs) and
     * registered with addChair. Coordinates are written unscaled and multiplied by scale, so with
     * scale 0.5 chair1's 335 becomes 167.5.
     */
    private fun addCafe(): CafeManager {
        val town = getLandscape() as NativeLandTown
        val S = scale
        val locRoad = streets[1]
        val cafe = CafeManager(this)
        this.cafe = cafe
        cafe.containerName = "cafe"
        cafe.setHouse(town.houseLine1.house3.cafeRoom)
        val t1 = CafeTable("table1")
        cafe.addTable(t1)
        var chair = CafeChairLocation("chair1", locRoad, 335 * S, 825 * S, 337 * S, 1139 * S, 1)
        chair.cafe = cafe
        t1.chairs.add(chair)
        chair.table = t1
        cafe.addChair(chair)
        val t2 = CafeTable("table2")
        cafe.addTable(t2)
        val chair2 = CafeChairLocation("chair2", locRoad, 360 * S, 825 * S, 358 * S, 1140.5f * S, 2)
        chair2.cafe = cafe
        t2.chairs.add(chair2)
        chair2.table = t2
        cafe.addChair(chair2)
        chair =
            CafeChairLocation("chair3", locRoad, 391 * S, 825 * S, 394 * S, 1140.5f * S, 1)
        chair.cafe = cafe
        t2.chairs.add(chair)
        chair.table = t2
        cafe.addChair(chair)
        return cafe
    }

    private fun addGates() {
        // Both casts throw ClassCastException if setupStreets left another type at these indices.
        val avenueRoad = roads[1] as RandomStreet
        val sideWalkStreet = streets[0] as StreetWithLanes
        val street = sideWalkStreet.lanes[0]
        val town = getLandscape() as NativeLandTown
        val gates = listOf(
            HouseDoorStreet(this, town.houseLine1.house1.door, "pizza", avenueRoad, sideWalkStreet),
            HouseDoorStreet(this, town.houseLine1.house2.door, "house2", avenueRoad, sideWalkStreet),
            HouseDoorStreet(this, town.houseLine1.house3.door, "cafe1", avenueRoad, sideWalkStreet),
            HouseDoorStreet(this, town.houseLine1.house4.door, "cafe2", avenueRoad, sideWalkStreet),
            HouseDoorStreet(this, town.houseLine1.house5.door, "fineFoods", avenueRoad, sideWalkStreet),
            HouseDoorStreet(this, town.houseLine1.house6.door, "shoes", avenueRoad, sideWalkStreet),
            HouseDoorStreet(this, town.houseLine1.house0.door, "house0", avenueRoad, sideWalkStreet),
            HouseDoorStreet(this, town.houseLine1.house7.door, "hotel", avenueRoad, sideWalkStreet),
            HouseDoorStreet(this, town.houseLine1.house8.door, "house8", avenueRoad, sideWalkStreet)
        )

        // The nine door gates on the first house line become the entries of the first lane of
        // streets[0]; the loop below also registers each gate both as a location manager and as a
        // location.
        street.entries = gates
        // The returned manager is not kept here; it stays reachable through this.cafe, which
        // addCafe sets.
        addCafe()

        val c = gates.size
        for (i in 0 until c) {
            addLocationManager(gates[i])
            addLocation(gates[i])
        }

        // After this block, avenues[0] holds two points, avenues[1] an empty list and avenues[3]
        // one point, while avenues[2] is left untouched; every point sits at scale * 225, e.g.
        // 112.5 at scale 0.5.
        val f = avenues[0]
        val points = ArrayList<StreetLocation>()
        f.points = points
        points.add(
            StreetLocation().apply {
                // Depth is the houses' 225 in the street's scale, the scale the actors load at.
                z = scale * 225f
                isEnabled = true
            }
        )

        avenues[1].points = ArrayList()
        // the second point is added to the first avenue's list as well
        points.add(
            StreetLocation().apply {
                z = scale * 225f
                isEnabled = true
            }
        )

        avenues[3].points = (ArrayList<StreetLocation>()).apply {
            add(
                StreetLocation().apply {
                    z = scale * 225f
                    isEnabled = true
                }
            )
        }
    }

    private fun hideFirstSign() {
        // Stops the sidewalk controller from spawning, and does nothing when it is null.
        val b = sidewalkController
        b?.spawn(false)
    }

    private fun hideSecondSign() {
        // Same as hideFirstSign, for the bicycle controller.
        val b = bicycleController
        b?.spawn(false)
    }

    private fun hideThirdSign() {
        // Unlike the other two, this throws IllegalStateException when crowdController is null.
        val b = checkNotNull(crowdController)
        b.spawn(false)
    }

    /**
     * Holds the task from createPreloadTask until onLoaded takes its results or clearLocations
     * cancels it; it is null at all other times.
     */
    private var armatureLoadTask: StreetAssetLoadTask? = null

    override fun createPreloadTask(): Task2 {
        var t: StreetAssetLoadTask = StreetAssetLoadTask(context, "assets://landscape/share/town/town_actors", 1.7917134f)

        armatureLoadTask = t
        return t
    }

    override fun clearLocations() {
        val myArmatureFactoryCollectionLoadTask = armatureLoadTask
        // Cancels the task only while it is still running, but drops the reference either way, so
        // a later onLoaded finds no task.
        if (myArmatureFactoryCollectionLoadTask != null) {
            p("myArmatureFactoryCollectionLoadTask.isRunning()=" + myArmatureFactoryCollectionLoadTask.isRunning())
            val t = myArmatureFactoryCollectionLoadTask
            t.let {
                if (it.isRunning()) {
                    it.cancel()
                }
            }
            armatureLoadTask = null
        }

        // The sprite tree is disposed only when this street owns it, and before the base cleanup
        // runs.
        if (ownsSpriteTree) {
            actorsSpriteTree.dispose()
        }
        super.clearLocations()
    }

    /**
     * Maps q to the bicycle controller, w to the crowd controller and e to the sidewalk
     * controller, returning true when the code is handled; any other code returns false.
     */
    override fun doSpecialEvent(sq: String): Boolean {
        if (sq == "q") {
            hideSecondSign()
            return true
        }
        if (sq == "w") {
            hideThirdSign()
            return true
        }
        if (sq == "e") {
            hideFirstSign()
            return true
        }
        return false
    }

    override fun onLoaded() {
        super.onLoaded()

        // Requires the preload task; if clearLocations ran first and dropped it, this throws.
        val myArmatureFactoryCollectionLoadTask = armatureLoadTask ?: throw IllegalStateException("Required value was null.")
        actorsSpriteTree = myArmatureFactoryCollectionLoadTask.getSpriteTree()
        dragonBonesContext = myArmatureFactoryCollectionLoadTask.getArmatureFactory()
        // Cleared so that clearLocations does not cancel a task whose results are already taken.
        armatureLoadTask = null

        // The gates and the cafe take the first line's doors and cafe room, which its houses make
        // when first attached: the line is attached before this street's own children.
        (getLandscape() as NativeLandTown).houseLine1.attach()
        setupStreets(streets3, gateLocations)
        // Read from streets only after setupStreets has built them. addGates runs last because it
        // casts and fills streets, roads and avenues.
        lengthScale = streets[1].z2
        addGates()
    }

    override fun createCarController(): StreetCarSpawner {
        // Cars come from TownCarFactory, with this street as their StreetLife.
        val streetCarController: StreetCarSpawner = StreetCarSpawner(this)
        streetCarController.factory = TownCarFactory(this)
        return streetCarController
    }

    override fun createSceneController(): GhostsController {
        val controller = GhostsController(this)
        val f = VectorPoint
        // Seven fixed points, indexed 0 to 6 as the inline markers show.
        controller.vectorPoints = arrayOf(
            f.create(607f, 1103f), /* 0 */
            f.create(139f, 1168.65f),
            f.create(979.6f, 1160.6f),
            f.create(588.5f, 1141.6f),
            f.create(606.5f, 1059.55f),
            f.create(521.5f, 1111.6f),
            f.create(704.55f, 1198.6f) /* 6 */
        )

        return controller
    }
}
