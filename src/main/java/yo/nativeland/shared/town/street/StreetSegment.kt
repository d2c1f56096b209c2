package yo.nativeland.shared.town.street

/**
 * An avenue: a walkway across the streets in depth, from x1 at z1 to x2 at z2. Men walking towards
 * larger z (direction 3) keep shiftX to its right, the others shiftY.
 */
class StreetSegment(x1: Float, x2: Float, var shiftX: Float, var shiftY: Float, z2: Float, z1: Float) : StreetBase(x1, x2, z2, z1) {
    /**
     * Crossing points on the avenue, where a walking man shows as crossing while the point is
     * enabled; null for none.
     */
    var points: ArrayList<StreetLocation>? = null

    /**
     * The avenue's x at depth z.
     */
    fun interpolate(z: Float): Float {
        if (z2 == z1) return x1
        return x1 + (x2 - x1) * (z - z1) / (z2 - z1)
    }

    /**
     * The x where a man walking in the given direction crosses depth z.
     */
    fun interpolateAt(z: Float, direction: Int): Float {
        return interpolate(z) + if (direction == 3) shiftX else shiftY
    }
}
