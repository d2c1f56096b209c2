/*
 * Assembles the station's buildings as child parts of one landscape part. It creates the barrel
 * and each house with the same second argument, 170f, and adds them in a fixed order. Houses that
 * other code may use are exposed as read-only properties, while house6 and the tower stay private.
 * The terminal and the tower use the shared StationHouse and PlainStationHouse classes instead of
 * a dedicated subclass.
 */
package yo.nativeland.station

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife

class StationParts (
    private val streetLife: StreetLife,
    private val street: RandomStreet
) : LandscapePart() {
    val house1: StationHouse1
    val house2: StationHouse2
    val house3: StationHouse3
    val terminal: StationHouse
    val house4: StationHouse4
    val house5: StationHouse5
    private val house6: StationHouse6
    private val tower: PlainStationHouse
    val house7: StationHouse7
    val house8: StationHouse8

    /**
     * The barrel is added first, then the houses from left to right.
     */
    init {
        // The barrel is only added as a child; no reference to it is kept.
        add(GroundPart2("barrel", 170f))
        house1 = StationHouse1("house1", 170f)
        add(house1)
        house2 = StationHouse2("house2", 170f)
        add(house2)
        house3 = StationHouse3("house3", 170f)
        add(house3)
        terminal = StationHouse("terminal", 170f)
        add(terminal)
        house4 = StationHouse4("house4", 170f)
        add(house4)
        house5 = StationHouse5("house5", 170f)
        add(house5)
        house6 = StationHouse6("house6", 170f)
        add(house6)
        tower = PlainStationHouse("tower", 170f)
        this.add(tower)
        house7 = StationHouse7("house7", 170f)
        add(house7)
        house8 = StationHouse8("house8", 170f)
        add(house8)
    }

    companion object
}
