package rs.lib.mp.color

/** 0xRRGGBB color helpers in the argument orders of the water and skeleton parts. */
object RgbUtil {

    /** [c2] laid over [c1] with opacity [t]. */
    @JvmStatic
    fun mix(c1: Int, t: Float, c2: Int): Int = ColorUtil.blend(c1, t, c2)

    /** [color] lit by [light]: the channel-wise product. */
    @JvmStatic
    fun applyLight(color: Int, light: Int): Int = ColorUtil.multiply(color, light)
}

object ColorBlend {

    /** [c1] moved toward [c2] by [t]. */
    @JvmStatic
    fun mix(c1: Int, c2: Int, t: Float): Int = ColorUtil.mix(c1, c2, t)
}
