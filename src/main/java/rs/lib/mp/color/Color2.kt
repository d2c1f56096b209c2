package rs.lib.mp.color

/** A 0xRRGGBB color with a separate alpha in 0..1. */
class Color2(@JvmField var color: Int = 0, @JvmField var alpha: Float = 1f) {

    /** The HSL lightness of [color], in 0..1. */
    fun getLightness(): Float = ColorUtil.getLightness(color)
}
