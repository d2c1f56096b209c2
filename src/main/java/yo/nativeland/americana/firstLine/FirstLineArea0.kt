/*
 * Builds one first-line lot at distance 245: a side-door house, a bench, bushes, thuyas, a
 * flamingo and a fence. doInit creates and adds the parts. doStart then registers a gate location,
 * the house's door location and the bench with the shared StreetLife and starts a MenController
 * over them. street is never assigned here, so it must be set before doStart, because
 * GateLocation0 and MenController read it.
 */
package yo.nativeland.americana.firstLine

import rs.core.FloatRange
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.shared.town.bench.Bench
import yo.nativeland.shared.town.street.DoorStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife

class FirstLineArea0(private val streetLife: StreetLife) : LandscapePart(null) {
    /**
     * Built at construction, so house.door can be read at any time, unlike the lateinit houses of
     * the other lots.
     */
    val house = SideDoorHouse("first_line_house_0", 245f)
    lateinit var bench: Bench
    lateinit var street: RandomStreet
    lateinit var gateLocation: GateLocation0
    lateinit var doorLocation: DoorStreet
    lateinit var menController: MenController

    override fun doInit() {
        add(house)

        bench = Bench("bench2", 245f, 2)
        // worldZ and z share the same depth; worldX and the screen range are in vector units, with
        // the range spanning 20 units left of the origin.
        bench.worldZ = getVectorScale() * 930.0968f
        bench.z = bench.worldZ
        bench.worldX = 1101 * getVectorScale()
        bench.screenXRange = FloatRange(-152 * getVectorScale(), -132 * getVectorScale())
        add(bench)

        val bush4 = GroundPart2("bush4", 245f)
        add(bush4)

        val bush5 = GroundPart2("bush5", 245f)
        add(bush5)
        // bush5 and fence12 sit at depth 860 units, the same depth that is passed to
        // MenController.
        bush5.z = getVectorScale() * 860f

        val bush6 = GroundPart2("bush6", 245f)
        add(bush6)

        val flamingo1 = GroundPart2("flamingo1", 245f)
        add(flamingo1)

        val fence12 = GroundPart2("fence12", 245f)
        fence12.z = getVectorScale() * 860f
        add(fence12)

        val thuya7 = GroundPart2("thuya7", 245f)
        add(thuya7)

        val thuya8 = GroundPart2("thuya8", 245f)
        add(thuya8)

        val thuya9 = GroundPart2("thuya9", 245f)
        add(thuya9)
    }

    override fun doStart() {
        // GateLocation0.createScript forwards to menController, so the gate gets scripts only
        // after menController is assigned further down.
        gateLocation = GateLocation0(this, "area0")
        streetLife.addLocationManager(gateLocation)

        doorLocation = DoorStreet(streetLife, house.door, "area0.house.door")
        streetLife.addLocation(doorLocation)

        streetLife.addBench(bench)

        menController = MenController(street, bench, doorLocation, gateLocation, 860 * getVectorScale())
        menController.registerListeners()
    }
}
