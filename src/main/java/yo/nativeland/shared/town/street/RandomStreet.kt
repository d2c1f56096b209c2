/*
 * A street whose randomX and randomZ return uniformly random points in [x1, x2) and [z1, z2).
 */
package yo.nativeland.shared.town.street

import kotlin.random.Random

open class RandomStreet(x1: Float, x2: Float, z2: Float, z1: Float = Float.NaN) : StreetBase(x1, x2, z2, z1) {

    fun randomX(): Float {
        return x1 + (x2 - x1) * Random.nextFloat()
    }

    fun randomZ(): Float {
        return z1 + (z2 - z1) * Random.nextFloat()
    }
}
