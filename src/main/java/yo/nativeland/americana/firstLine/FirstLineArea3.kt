/*
 * Builds the third first-line lot at distance 245: a basket door house, a lounge bench, a waving
 * postbox, a grill, a pool, bushes, thuyas and fences. doInit creates and adds the parts and
 * assigns house and bench. doStart registers the gate, the house door and the bench with the
 * shared StreetLife and starts a MenController over them.
 */
package yo.nativeland.americana.firstLine

import rs.core.FloatRange
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.shared.town.bench.Bench
import yo.nativeland.shared.town.street.DoorStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife

class FirstLineArea3(private val streetLife: StreetLife) : LandscapePart(null) {
    lateinit var house: BasketDoorHouse
    lateinit var bench: Bench
    lateinit var street: RandomStreet
    lateinit var gateLocation: GateLocation3
    lateinit var doorLocation: DoorStreet
    lateinit var menController: MenController

    override fun doInit() {
        house = BasketDoorHouse("first_line_house_3", 245f)
        add(house)

        // The bench uses the loungePlace asset and is stored in the bench field only after it is
        // set up.
        val bench3 = Bench("loungePlace", 245f, 2)
        val unit = getVectorScale()
        // Its depth of 929.0968 and worldX of 1106 differ slightly from the 930.0968 and 1101 used
        // by the other lots.
        bench3.worldZ = 929.0968f * unit
        bench3.z = bench3.worldZ
        bench3.worldX = 1106 * unit
        // The screen range spans 844 to 873 units.
        bench3.screenXRange = FloatRange(844 * unit, 873 * unit)
        bench = bench3
        add(bench3)

        val bush2 = GroundPart2("bush2", 245f)
        add(bush2)

        // The postbox is added as a FlagWaver without keeping a field for it.
        add(FlagWaver("postbox", 245f))

        val grill = GroundPart2("grill", 245f)
        add(grill)

        val pool = GroundPart2("pool", 245f)
        add(pool)

        val thuya4 = GroundPart2("thuya4", 245f)
        add(thuya4)

        val thuya5 = GroundPart2("thuya5", 245f)
        add(thuya5)

        val thuya6 = GroundPart2("thuya6", 245f)
        add(thuya6)

        val fence6 = GroundPart2("fence6", 245f)
        fence6.z = 860f * unit
        add(fence6)

        val fence7 = GroundPart2("fence7", 245f)
        // fence7 sits farther back at 974, while fence9 keeps its default z.
        fence7.z = 974 * unit
        add(fence7)

        val fence8 = GroundPart2("fence8", 245f)
        fence8.z = 860f * unit
        add(fence8)

        val fence9 = GroundPart2("fence9", 245f)
        add(fence9)
    }

    /**
     * Runs after doInit, which assigns house and bench; street must already be set, as
     * GateLocation3 and MenController read it.
     */
    override fun doStart() {
        gateLocation = GateLocation3(this, "area3")
        streetLife.addLocationManager(gateLocation)

        doorLocation = DoorStreet(streetLife, house.door, "area3.house.door")
        streetLife.addLocation(doorLocation)

        streetLife.addBench(bench)

        // The controller is built in a local and stored in menController only after
        // registerListeners returns.
        val controller = MenController(street, bench, doorLocation, gateLocation, getVectorScale() * 860f)
        controller.registerListeners()
        menController = controller
    }
}
