/*
 * Assembles the second row of the town under the name secondLine. It sets the part's distance to
 * 310 and limit to 400. It then adds twelve numbered houses and a church, each built with its
 * asset path and the 310 scale, followed by the town hall and a styled garland.
 */
package yo.nativeland.town.secondLine

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.nativeland.town.townHall.TownHall

class SecondLineTown(): LandscapePart("secondLine") {
    companion object {}

    init {
        // The 310 here matches the scale passed to each house and the value given to every
        // FireSmokePart.spawn call in this row.
        distance = 310f
        limit = 400f

        this.add(SecondLineHouse0("second_line_house_0", 310f))
        this.add(SecondLineHouse1("second_line_house_1", 310f))
        this.add(SecondLineHouse2("second_line_house_2", 310f))
        this.add(SecondLineHouse3("second_line_house_3", 310f))
        this.add(SecondLineHouse4("second_line_house_4", 310f))
        this.add(SecondLineHouse5("second_line_house_5", 310f))
        this.add(SecondLineHouse6("second_line_house_6", 310f))
        this.add(SecondLineHouse7("second_line_house_7", 310f))
        this.add(SecondLineHouse8("second_line_house_8", 310f))
        this.add(SecondLineHouse9("second_line_house_9", 310f))
        this.add(SecondLineHouse10("second_line_house_10", 310f))
        this.add(SecondLineHouse11("second_line_house_11", 310f))
        this.add(ChurchHouse("church", 310f))
        // TownHall is constructed with a path only, unlike the houses above, which also receive
        // the 310 scale.
        this.add(TownHall("town_hall"))
        var garland = GarlandPart("GarlandTownhall")
        garland.setStyle(2)
        this.add(garland)
    }

}
