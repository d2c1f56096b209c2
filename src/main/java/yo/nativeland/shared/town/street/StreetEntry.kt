package yo.nativeland.shared.town.street

/**
 * A crossing of the street streets[index] with the avenue avenues[count]; StreetLife.setupStreets
 * gives it both.
 */
class StreetEntry(val index: Int, val count: Int) {
    /**
     * The crossing's street.
     */
    var myArea: RandomStreet? = null
        private set
    private var avenue: StreetSegment? = null

    fun setStreet(value: RandomStreet) {
        myArea = value
    }

    fun setAvenue(value: StreetSegment) {
        avenue = value
    }
}
