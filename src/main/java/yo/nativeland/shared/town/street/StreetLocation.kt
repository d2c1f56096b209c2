/*
 * Describes a place on a road: on a RandomStreet by x or by anchoring to an end, on other roads by
 * z. position resolves the coordinate, and subclasses may supply a script for a man and attach or
 * detach hooks.
 */
package yo.nativeland.shared.town.street

import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan

/**
 * A place on a street or an avenue.
 */
open class StreetLocation {
    /**
     * Must be set before StreetLife registers the location, which throws on null.
     */
    @JvmField
    var locationId: String? = null

    @JvmField
    var road: StreetBase? = null

    var place: StreetSlot? = null

    @JvmField
    var direction = 0
    var isEnabled = false

    open fun createScript(man: BaseMan): Script? {
        return null
    }

    /**
     * 1 - start of the street (x1)
     * 2 - end of the street (x2)
     * otherwise x is used
     */
    var anchor = -1

    @JvmField
    var x = Float.NaN
    var span = Float.NaN
        private set
    @JvmField
    var z = Float.NaN

    /**
     * A RandomStreet with anchor 2 and x2 = 300 gives 300; with another anchor gives x. Any other
     * road, including none, gives z.
     */
    val position: Float
        get() {
            val road = road
            if (road is RandomStreet) {
                if (anchor == 1) {
                    return road.x1.toFloat()
                } else if (anchor == 2) {
                    return road.x2.toFloat()
                }
            } else {
                return z
            }
            return x
        }

    override fun toString(): String {
        val road = road
        if (road is RandomStreet) {
            var s = "street, id=" + road.id
            s += ", x=$x, anchor=$anchor, direction=$direction"
            return s
        }
        if (road is StreetSegment) {
            var s = "avenue, id=" + road.id
            s += ", z=$z, anchor=$anchor, direction=$direction"
            return s
        }
        return ""
    }

    open fun onAttach() {
    }

    open fun onDetach() {
    }

    companion object
}
