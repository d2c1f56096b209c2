package rs.lib.mp.color

/** A color's red, green and blue channels, each in 0..1. */
class RgbColor {
    var r = 0f
    var g = 0f
    var b = 0f

    /** The HSV value: the largest channel. */
    fun brightness(): Float = maxOf(r, g, b)
}
