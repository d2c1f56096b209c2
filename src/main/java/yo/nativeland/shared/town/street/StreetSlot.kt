package yo.nativeland.shared.town.street

import kotlin.math.max
import kotlin.math.min
import yo.nativeland.shared.town.vehicle.StreetVehicle

/**
 * A lane of a street: its index is the direction its traffic drives (1 or 2), start and end its
 * depth band.
 */
class StreetSlot(val index: Int, var start: Float, end: Float = Float.NaN) {
    lateinit var street: RandomStreet
    var entries: List<*>? = null
    var end: Float = 0f
    val direction: Int get() = index
    val minZ: Float get() = min(start, end)
    val maxZ: Float get() = max(start, end)
    val vehicles = ArrayList<StreetVehicle>()

    init {
        this.end = end
        // A NaN end makes the slot a single point at start.
        if (end.isNaN()) {
            this.end = start
        }
    }
}
