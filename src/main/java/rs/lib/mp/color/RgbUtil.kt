package rs.lib.mp.color

/** 0xRRGGBB color helpers of the water part. */
object RgbUtil {

    /** [color] lit by [light]: the channel-wise product. */
    @JvmStatic
    fun applyLight(color: Int, light: Int): Int = ColorUtil.multiply(color, light)
}
