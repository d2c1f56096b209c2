/*
 * Random street that also holds per-lane street slots; a null lanes argument leaves the lateinit
 * property unset, and reading it before assignment throws.
 */
package yo.nativeland.shared.town.car

import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetSlot

class StreetWithLanes(
    x1: Float,
    x2: Float,
    z1: Float,
    z2: Float,
    lanes: Array<StreetSlot>?
) : RandomStreet(x1, x2, z1, z2) {
    lateinit var lanes: Array<StreetSlot>

    init {
        if (lanes != null) {
            this.lanes = lanes
        }
    }
}
