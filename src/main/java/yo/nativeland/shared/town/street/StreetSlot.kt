package yo.nativeland.shared.town.street

class StreetSlot(val index: Int, var start: Float, end: Float = Float.NaN) {
    lateinit var street: RandomStreet
    var entries: List<*>? = null
    var end: Float = 0f

    init {
        this.end = end
        // A NaN end makes the slot a single point at start.
        if (end.isNaN()) {
            this.end = start
        }
    }
}
