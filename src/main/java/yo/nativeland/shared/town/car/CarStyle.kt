/*
 * Holds three colour values for a car; color2 and color3 fall back to color1 when passed as -1, so
 * CarStyle(0xbf8055) is one flat colour.
 */
package yo.nativeland.shared.town.car

class CarStyle (private val color1: Int, color2: Int = -1, color3: Int = -1) {
    private val color2: Int
    private val color3: Int
    init {
        this.color2 = if (color2 != -1) color2 else color1
        this.color3 = if (color3 != -1) color3 else color1
    }

    fun getColor1(): Int {
        return color1
    }

    fun getColor2(): Int {
        return color2
    }

    fun getColor3(): Int {
        return color3
    }
}
