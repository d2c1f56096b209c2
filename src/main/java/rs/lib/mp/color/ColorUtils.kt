package rs.lib.mp.color

object ColorUtils {

    @JvmStatic
    fun rgbToArgb(color: Int, alpha: Float): Int = ColorUtil.toArgb(color, alpha)

    @JvmStatic
    fun shade(color: Int, amount: Float): Int = ColorMath.shade(color, amount)

    /** The opaque 0xFFRRGGBB form of a 0xRRGGBB color, as Android views take it. */
    @JvmStatic
    fun adjust(color: Int): Int = color or -0x1000000
}
