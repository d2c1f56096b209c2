/*
 * Builds the second first-line lot at distance 245: a garland door house, a bench, four fences and
 * a shadow tint. doInit creates and adds the parts. doStart hooks the gate, the house door and the
 * bench into the shared StreetLife and starts a MenController that uses all three.
 */
package yo.nativeland.americana.firstLine

import rs.core.FloatRange
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.TintPart
import yo.nativeland.shared.town.bench.Bench
import yo.nativeland.shared.town.street.DoorStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife

class FirstLineArea2(private val streetLife: StreetLife) : LandscapePart(null) {
    lateinit var house: GarlandDoorHouse2
    lateinit var bench: Bench
    lateinit var street: RandomStreet
    lateinit var gateLocation: GateLocation2
    lateinit var doorLocation: DoorStreet
    lateinit var menController: MenController

    override fun doInit() {
        val unit = getVectorScale()
        // house is lateinit here, so reading house.door before doInit throws.
        house = GarlandDoorHouse2("first_line_house_2", 245f)
        add(house)

        bench = Bench("bench1", 245f, 2)
        bench.worldZ = 930.0968f * unit
        bench.z = bench.worldZ
        bench.worldX = 1101 * unit
        // This bench's screen range spans 170 to 190 units, to the right of the origin.
        bench.screenXRange = FloatRange(170 * unit, 190 * unit)
        add(bench)

        val fence2 = GroundPart2("fence2", 245f)
        // Fences at 860 share the controller's depth; fence4 sits at 974, and fence5 keeps its
        // default z.
        fence2.z = 860f * unit
        add(fence2)

        val fence3 = GroundPart2("fence3", 245f)
        fence3.z = 860f * unit
        add(fence3)

        val fence4 = GroundPart2("fence4", 245f)
        fence4.z = 974 * unit
        add(fence4)

        val fence5 = GroundPart2("fence5", 245f)
        add(fence5)

        val shadow = TintPart("shadow", 245f)
        // The shadow tint sits at 852, just below the fences' 860 depth.
        shadow.z = 852 * unit
        add(shadow)
    }

    /**
     * Runs after doInit, which assigns house and bench; street must already be set, as
     * GateLocation2 and MenController read it.
     */
    override fun doStart() {
        gateLocation = GateLocation2(this, "area2")
        streetLife.addLocationManager(gateLocation)

        // The door id carries the area prefix, so each lot registers its own door location.
        doorLocation = DoorStreet(streetLife, house.door, "area2.house.door")
        streetLife.addLocation(doorLocation)

        streetLife.addBench(bench)

        menController = MenController(street, bench, doorLocation, gateLocation, 860 * getVectorScale())
        // registerListeners runs last, once the gate, the door and the bench are all registered
        // with StreetLife.
        menController.registerListeners()
    }
}
