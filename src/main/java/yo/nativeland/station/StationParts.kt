package yo.nativeland.station

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife

/**
 * Builds the station's buildings in a fixed child order, all at scale 170f.
 */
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
    /**
     * house6 and tower are kept private, while the other houses are exposed to callers.
     */
    private val house6: StationHouse6
    private val tower: PlainStationHouse
    val house7: StationHouse7
    val house8: StationHouse8

    /**
     * The barrel is added first and is the only child not marked loadable.
     */
    init {
        add(GroundPart2("barrel", 170f))
        house1 = StationHouse1("house1", 170f)
        // Each house is added as a child before isLoadable is set. The same order is used for
        // every house below.
        add(house1)
        house1.isLoadable = true
        house2 = StationHouse2("house2", 170f)
        add(house2)
        house2.isLoadable = true
        house3 = StationHouse3("house3", 170f)
        add(house3)
        house3.isLoadable = true
        terminal = StationHouse("terminal", 170f)
        add(terminal)
        terminal.isLoadable = true
        house4 = StationHouse4("house4", 170f)
        add(house4)
        house4.isLoadable = true
        house5 = StationHouse5("house5", 170f)
        add(house5)
        house5.isLoadable = true
        house6 = StationHouse6("house6", 170f)
        add(house6)
        house6.isLoadable = true
        tower = PlainStationHouse("tower", 170f)
        this.add(tower)
        tower.isLoadable = true
        house7 = StationHouse7("house7", 170f)
        add(house7)
        house7.isLoadable = true
        house8 = StationHouse8("house8", 170f)
        add(house8)
        house8.isLoadable = true
    }

    companion object
}
