package rs.lib.mp.color

object HslUtil {

    /** Hue, saturation and lightness of a 0xRRGGBB color, written into [out]. */
    @JvmStatic
    fun rgbToHsl(color: Int, out: HslColor): HslColor {
        val hsl = ColorUtil.rgbToHsl(color)
        out.hue = hsl[0]
        out.saturation = hsl[1]
        out.lightness = hsl[2]
        return out
    }

    /** The 0xRRGGBB color of [hsl]. */
    @JvmStatic
    fun hslToRgb(hsl: HslColor): Int = ColorUtil.hslToRgb(floatArrayOf(hsl.hue, hsl.saturation, hsl.lightness))
}
