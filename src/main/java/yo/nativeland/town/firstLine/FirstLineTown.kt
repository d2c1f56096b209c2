/*
 * Gathers the first row of the town into one LandscapePart. Each house field is constructed with
 * its asset path and the shared 225 scale. The init block then adds three GroundPart2 gates and
 * all nine houses as children, and the fields keep the houses reachable afterwards, for example
 * house6.door.
 */
package yo.nativeland.town.firstLine

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class FirstLineTown(): LandscapePart() {
    companion object

    val house0:ShopHouse = ShopHouse("first_line_house_0", 225f)
    @JvmField
    val house1:SmallHouse = SmallHouse("first_line_house_1", 225f)
    @JvmField
    val house2:RandomHouse = RandomHouse("first_line_house_2", 225f)
    @JvmField
    val house3:CafeHouse = CafeHouse("first_line_house_3", 225f)
    @JvmField
    val house4:WindowHouse = WindowHouse("first_line_house_4", 225f)
    @JvmField
    val house5:ShedHouse = ShedHouse("first_line_house_5", 225f)
    @JvmField
    val house6:FirstLineHouse6 = FirstLineHouse6("first_line_house_6", 225f)
    @JvmField
    val house7:FirstLineHouse7= FirstLineHouse7("first_line_house_7", 225f)
    val house8:FirstLineHouse8= FirstLineHouse8("first_line_house_8", 225f)

    /**
     * Field initialisers run before this block, so every house already exists when it is added.
     */
    init {
        this.add(GroundPart2("gate1", 225f))
        this.add(GroundPart2("gate2", 225f))
        this.add(GroundPart2("gate3", 225f))
        this.add(house0)
        this.add(house1)
        this.add(house2)
        this.add(house3)
        this.add(house4)
        this.add(house5)
        this.add(house6)
        this.add(house7)
        this.add(house8)
    }
}
