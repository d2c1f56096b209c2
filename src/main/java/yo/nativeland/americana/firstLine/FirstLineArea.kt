package yo.nativeland.americana.firstLine

import rs.core.FloatRange
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.shared.town.bench.Bench
import yo.nativeland.shared.town.street.DoorStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife

/**
 * Lays out the area's parts and wires its men to the street. `street` is never assigned here, so
 * it must be set before doStart runs, because both FirstLineGate and MenController read
 * it.
 */
class FirstLineArea(private val streetLife: StreetLife) : LandscapePart(null) {
    val house = ChimneyDoorHouse("first_line_house_5", 245f)
    lateinit var bench: Bench
    lateinit var street: RandomStreet
    lateinit var gateLocation: FirstLineGate
    lateinit var doorLocation: DoorStreet
    lateinit var menController: MenController

    override fun doInit() {
        add(house)
        house.setDistance(getDistance())
        bench = Bench("swings", 245f, 2)
        // The same scaled depth goes into worldZ and into setZ. MenController builds bench paths
        // from worldZ, so the two must stay equal.
        bench.worldZ = getVectorScale() * 910.0968f
        bench.z = bench.worldZ
        bench.worldX = getVectorScale() * 1118
        // The screen x range is 1411..1427 times the vector scale. At scale 1 that is a 16-unit
        // band.
        bench.screenXRange = FloatRange(1411 * getVectorScale(), 1427 * getVectorScale())
        add(bench)
        add(GroundPart2("bush7", 245f))
        add(GroundPart2("bush8", 245f))
        val postbox = FlagWaver("postbox2", 245f)
        postbox.z = getVectorScale() * 860f
        add(postbox)
        add(GroundPart2("flamingo2", 245f))
        val fence = GroundPart2("fence13", 245f)
        fence.z = getVectorScale() * 860f
        add(fence)
        for (i in 10..13) {
            add(GroundPart2("thuya$i", 245f))
        }
    }

    override fun doStart() {
        // The gate reads house.door and street in its init, so it must be built after doInit and
        // after street is assigned.
        gateLocation = FirstLineGate(this, "area5")
        streetLife.addLocationManager(gateLocation)
        doorLocation = DoorStreet(streetLife, house.door, "area5.house.door")
        streetLife.addLocation(doorLocation)
        streetLife.addBench(bench)
        // The base depth of 860 scaled matches the postbox and fence depth.
        menController = MenController(street, bench, doorLocation, gateLocation, 860 * getVectorScale())
        menController.registerListeners()
    }
}
