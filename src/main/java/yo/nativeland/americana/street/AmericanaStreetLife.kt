/*
 * Builds the Americana street scene: it declares the street layout and entry spots, loads actor
 * assets through a preload task, and then wires streets, doors and a cafe once loading ends.
 * createPreloadTask must run before onLoaded, which takes the sprite tree and armature factory
 * from the task. onLoaded then runs setupStreets, sets lengthScale, attaches the first house line
 * and calls setupGates, which also builds the cafe. The car and scene controllers receive an
 * AmericanaCarStreet factory and a set of ghost points. The keys q, w and e trigger seating,
 * walking and spawning actions.
 */
package yo.nativeland.americana.street

import rs.core.log
import rs.core.severe
import rs.core.task.Task2
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.VectorPoint
import yo.nativeland.americana.AmericanaLandscape
import yo.nativeland.shared.town.bench.Bench
import yo.nativeland.shared.town.cafe.CafeChairLocation
import yo.nativeland.shared.town.cafe.CafeManager
import yo.nativeland.shared.town.cafe.CafeTable
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.man.ManRouteScript
import yo.nativeland.shared.town.street.GhostsController
import yo.nativeland.shared.town.street.HouseDoorStreet
import yo.nativeland.shared.town.street.MotorbikeStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetAssetLoadTask
import yo.nativeland.shared.town.street.StreetBase
import yo.nativeland.shared.town.street.StreetCarSpawner
import yo.nativeland.shared.town.street.StreetEntry
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.shared.town.street.StreetSegment
import yo.nativeland.shared.town.street.StreetSlot

class AmericanaStreetLife(threadName: String) : StreetLife(threadName) {

    /**
     * Pre-load subtask for loading town actor assets.
     */
    private var preloadTask: StreetAssetLoadTask? = null

    /**
     * Objects on the street: roads, random street sections, etc.
     */
    var streetObjects: Array<StreetBase> = arrayOf(
        StreetWithLanes(
            -300f, 1500f, 831f, 810f, arrayOf(
                StreetSlot(1, 831f, 831f),
                StreetSlot(2, 800f, 800f)
            )
        ),
        RandomStreet(-300f, 1500f, 852f, 860f),
        RandomStreet(-300f, 1500f, 975f),
        StreetWithLanes(
            -300f, 1500f, 1000f, 1070f, arrayOf(
                StreetSlot(1, 1050f, 1050f),
                StreetSlot(2, 1000f, 1000f)
            )
        ),
        RandomStreet(-300f, 1500f, 1085f, 1095f),
        StreetSegment(403f, 403f, 25f, 30f, 1095f, 860f),
        StreetSegment(790f, 790f, 25f, 30f, 1095f, 860f),
    )

    /**
     * Ten entries pair each index 0–4 with 0 and with 1; onLoaded passes them to setupStreets
     * together with streetObjects.
     */
    private val spots = arrayOf(
        StreetEntry(0, 0),
        StreetEntry(1, 0),
        StreetEntry(2, 0),
        StreetEntry(3, 0),
        StreetEntry(4, 0),
        StreetEntry(0, 1),
        StreetEntry(1, 1),
        StreetEntry(2, 1),
        StreetEntry(3, 1),
        StreetEntry(4, 1)
    )

    /**
     * Reads lengthScale, so it only gives correct positions after onLoaded has set it; setupGates
     * is its only caller and runs after that.
     */
    private fun createCafe(): CafeManager {
        val scale = lengthScale
        val s2 = streets[1]
        val manager = CafeManager(this)
        // cafe is set before any chair is added, and setupGates assigns the same manager again.
        cafe = manager
        val table = CafeTable("cafeTable1")
        manager.addTable(table)
        manager.addChair(
            CafeChairLocation(
                "cafeChair1",
                s2,
                626 * scale,
                890 * scale,
                620 * scale,
                1117 * scale,
                2
            ).apply {
                // Each chair is linked both ways: it points at the manager and its table, and the
                // table lists it in chairs. Each table gets two chairs.
                this.cafe = manager
                this.table = table
                table.chairs.add(this)
            }
        )
        manager.addChair(
            CafeChairLocation(
                "cafeChair2",
                s2,
                654 * scale,
                890 * scale,
                660 * scale,
                1117 * scale,
                1
            ).apply {
                this.cafe = manager
                this.table = table
                table.chairs.add(this)
            }
        )
        val table2 = CafeTable("cafeTable2")
        manager.addTable(table2)
        manager.addChair(
            CafeChairLocation(
                "cafeChair3",
                s2,
                724 * scale,
                890 * scale,
                715 * scale,
                1117 * scale,
                2
            ).apply {
                this.cafe = manager
                this.table = table2
                table2.chairs.add(this)
            }
        )
        manager.addChair(
            CafeChairLocation(
                "cafeChair4",
                s2,
                753 * scale,
                890 * scale,
                760 * scale,
                1117 * scale,
                1
            ).apply {
                this.cafe = manager
                this.table = table2
                table2.chairs.add(this)
            }
        )
        return manager
    }

    /**
     * Gates sit on RandomStreet streets[1] and streets[4] and lead to the car lines streets[0] and
     * streets[3].
     */
    private fun setupGates() {
        val s2 = streets[1]
        // Throws ClassCastException if the landscape is not an AmericanaLandscape.
        val landscape = landscape as AmericanaLandscape
        val houseLine = landscape.houseLine1
        val line1 = streets[0] as StreetWithLanes
        val gates = listOf(
            HouseDoorStreet(this, houseLine.housesLayer.house.door, "house0", s2, line1),
            HouseDoorStreet(this, houseLine.treesLayer.house.door, "house1", s2, line1),
            HouseDoorStreet(this, houseLine.birdsLayer.house.door, "house2", s2, line1),
            HouseDoorStreet(this, houseLine.skyLayer.shop.door, "shop", s2, line1),
            HouseDoorStreet(this, houseLine.groundLayer.cafe.door, "cafe", s2, line1),
            HouseDoorStreet(this, houseLine.peopleLayer.house.door, "house3", s2, line1),
            HouseDoorStreet(this, houseLine.snowLayer.house.door, "house4", s2, line1),
            HouseDoorStreet(this, houseLine.carsLayer.house.door, "house5", s2, line1)
        )

        // Fails with IllegalStateException when the first line has no lanes, while the second line
        // below uses ?.let and simply skips.
        val lanes = checkNotNull(line1.lanes)
        // Only the first lane receives the door entries.
        lanes[0].entries = gates

        // Each gate is registered both as a location manager and as a location.
        for (gate in gates) {
            addLocationManager(gate)
            addLocation(gate)
        }

        // The cafe is built between the two gate groups; by this point lengthScale has already
        // been set in onLoaded.
        cafe = createCafe()

        val s5 = streets[4]
        val line2 = streets[3] as StreetWithLanes
        val gates2 = listOf(
            HouseDoorStreet(this, landscape.houseLine2.church.door, "church", s5, line2),
            HouseDoorStreet(this, landscape.houseLine2.townHall.door1, "townHall.door1", s5, line2),
            HouseDoorStreet(this, landscape.houseLine2.townHall.door2, "townHall.door2", s5, line2),
            HouseDoorStreet(this, landscape.houseLine2.house2.door, "house2", s5, line2)
        )

        for (g in gates2) {
            addLocationManager(g)
            addLocation(g)
        }

        line2.lanes?.let { it[0].entries = gates2 }
    }

    /**
     * Triggered by the q key. It creates a man and asks the third bench for a seat, then starts
     * the sit script only when a seat was assigned.
     */
    private fun seatPerson() {
        val man = menController.createMan(6)
        man.speed = 0.1f
        addActor(man)
        // Uses the third bench.
        val benchManager = benches[2]
        val seat = benchManager.assignSeat(man)
        if (seat == null) {
            severe("All seats are busy")
            return
        }
        benchManager.startSitScript(seat)
    }

    /**
     * Triggered by the w key. It routes a new man from x = 1000 at a random z on streets[1] to the
     * location "area5" and runs the route as a script.
     */
    private fun walkPersonToArea() {
        val man = menController.createMan(6)
        man.speed = 0.1f
        val street = streets[1]
        val fromLocation = StreetLocation().apply {
            road = street
            x = 1000f
            z = street.randomZ()
        }
        // The cast throws if "area5" is missing or is not a StreetLocation.
        val l = findLocationById("area5") as StreetLocation
        val path = menController.routeBetween(fromLocation, l)
        val script = ManRouteScript(man, path)
        script.onFinishCallback = { consumeScriptResult(it) }
        man.runScript(script)
    }

    private fun consumeScriptResult(script: Script) {
    }

    /**
     * Triggered by the e key. It does nothing when there is no peopleController.
     */
    private fun closeGate() {
        peopleController?.spawn(false)
    }

    /**
     * Keeps the task so onLoaded can take its sprite tree and armature factory, and doDispose can
     * cancel it.
     */
    override fun createPreloadTask(): Task2 {
        // The task is also kept in preloadTask, which onLoaded reads and onDispose cancels.
        val result =
            StreetAssetLoadTask(context, "assets://landscape/share/town/town_actors", 215f / 120).also { preloadTask = it }
        return result
    }

    override fun onDispose() {
        log("AmericanaStreeetLife.doDispose()")
        // A still-running preload is cancelled before the reference is dropped.
        preloadTask?.let {
            log("classicTownActorsPreloadTask.isRunning()=${it.isRunning()}")
            if (it.isRunning()) {
                it.cancel()
            }
            preloadTask = null
        }
        // The sprite tree is disposed only when this street owns it; super.onDispose runs last.
        if (ownsSpriteTree) {
            actorsSpriteTree.dispose()
        }
        super.onDispose()
    }

    /**
     * Returns true for q, w and e so the caller knows the key was handled, and false for any other
     * key.
     */
    override fun doSpecialEvent(keyPad: String): Boolean {
        if (keyPad == "q") {
            onSeatKey()
            return true
        } else if (keyPad == "w") {
            onWalkKey()
            return true
        } else if (keyPad == "e") {
            closeGate()
            return true
        }
        return false
    }

    private fun onSeatKey() {
        seatPerson()
    }

    private fun onWalkKey() {
        walkPersonToArea()
    }

    override fun onLoaded() {
        super.onLoaded()
        log("AmericanaStreetLife.onLoaded()")
        // onLoaded needs createPreloadTask to have run first and throws otherwise. The reference is
        // cleared afterwards so doDispose does not cancel a task that has finished.
        preloadTask?.run {
            actorsSpriteTree = getSpriteTree()
            dragonBonesContext = getArmatureFactory()
        } ?: throw IllegalStateException("Required value was null.")
        preloadTask = null
        // setupStreets fills streets, so it must run before streets[1] is read below.
        setupStreets(streetObjects, spots)
        val s2 = streets[1]
        // lengthScale comes from the z2 of the second street and scales the cafe chair positions
        // later built through setupGates.
        lengthScale = s2.z2
        // The gates take the first line's doors, which its houses make when first attached: the
        // line is attached before this street's own children.
        (landscape as AmericanaLandscape).houseLine1.attach()
        setupGates()
    }

    /**
     * The spawner delegates vehicle creation to AmericanaCarStreet, which builds the cars listed
     * there.
     */
    override fun createCarController(): StreetCarSpawner {
        return StreetCarSpawner(this).apply {
            factory = AmericanaCarStreet(this@AmericanaStreetLife)
        }
    }

    override fun createSceneController(): GhostsController {
        return GhostsController(this).apply {
            // Five points are given: the first with a height from x, y and z, the rest from x and
            // z only.
            vectorPoints = with(VectorPoint) {
                arrayOf(
                    fromXyz(840f, 300f, 1034f),
                    fromXz(940f, 1146f),
                    fromXz(615f, 1127f),
                    fromXz(684f, 1047f),
                    fromXz(890f, 1105f)
                )
            }
        }
    }

    override fun doInit() {
        super.doInit()
        // After base init, Vespa and Harley get equal weights of 0.5 each; nothing is changed when
        // there is no peopleController.
        peopleController?.apply {
            choiceWeights[MotorbikeStreet.VESPA_INDEX] = 0.5f
            choiceWeights[MotorbikeStreet.HARLEY_INDEX] = 0.5f
        }
    }
}
