/*
 * Assembles the second-line street block at distance 300 by adding its children in a fixed
 * sequence: the houses at 310, the town hall, a flag backdrop, and a flag at 260. Most houses are
 * marked interactive. The antiques house, house 0 and the mini mart are left without that setting,
 * and the flag backdrop is set to non-interactive.
 */
package yo.nativeland.americana.secondLine

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.americana.townHall.TownHallLandscape
import yo.nativeland.shared.effects.flag.FlagEffect

class SecondLineBlock(path: String) : LandscapePart(path) {

    private val flag: FlagEffect
    var house2: SecondLineHouse2
    private var house1: SecondLineHouse1
    var church: ChurchHouse
    var townHall: TownHallLandscape
    private var school: SchoolHouse
    private var house3: SecondLineHouse3
    private var cinema: CinemaHouse

    init {
        this.setDistance(300f)

        add(AntiquesHouse("antiques", 310f))
        add(SecondLineHouse0("second_line_house_0", 310f))
        house1 = SecondLineHouse1("second_line_house_1", 310f)
        add(house1)
        house1.isInteractive = true
        church = ChurchHouse("church", 310f)
        add(church)
        church.isInteractive = true
        cinema = CinemaHouse("cinema", 310f)
        add(cinema)
        cinema.isInteractive = true

        townHall = TownHallLandscape("town_hall")
        add(townHall)
        townHall.isInteractive = true

        val flagBackground = GroundPart2("flag", 310f)
        flagBackground.useWinter = false
        flagBackground.isInteractive = false
        add(flagBackground)

        flag = FlagEffect("flag2", 260f)
        flag.poleHeight = 860f
        flag.flagHeight = 40f
        // The flag position is given in raw units and is not multiplied by getVectorScale(),
        // unlike the house door points.
        flag.setPositionX(650f)
        flag.setPositionY(1030f)
        add(flag)

        school = SchoolHouse("school", 310f)
        add(school)
        school.isInteractive = true

        house2 = SecondLineHouse2("second_line_house_2", 310f)
        add(house2)
        house2.isInteractive = true

        house3 = SecondLineHouse3("second_line_house_3", 310f)
        add(house3)
        house3.isInteractive = true

        add(MiniMartHouse("mini_mart", 310f))
    }

    companion object {
    }
}
