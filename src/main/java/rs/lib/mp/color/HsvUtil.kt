/*
 * Converts between 0xRRGGBB ints and HsvColor in both directions. rgbToHsv scales each channel to
 * 0..1, keeps the largest as brightness and uses the spread between largest and smallest for
 * saturation; hsvToRgb rebuilds the channels from the sixth of the hue circle that the hue falls
 * in.
 */
package rs.lib.mp.color

object HsvUtil {

    /** Hue, saturation and brightness of a 0xRRGGBB color, written into [out]. */
    @JvmStatic
    @JvmOverloads
    fun rgbToHsv(color: Int, out: HsvColor = HsvColor()): HsvColor {
        val r = (color shr 16 and 0xff) / 255f
        val g = (color shr 8 and 0xff) / 255f
        val b = (color and 0xff) / 255f
        val max = maxOf(r, g, b)
        val d = max - minOf(r, g, b)
        out.hue = ColorUtil.hue(r, g, b, max, d)
        // Black has no spread to divide, so its saturation is 0 rather than a division by zero.
        out.saturation = if (max == 0f) 0f else d / max
        out.brightness = max
        return out
    }

    /** The 0xRRGGBB color of [hsv]. */
    @JvmStatic
    fun hsvToRgb(hsv: HsvColor): Int {
        val v = hsv.brightness
        val s = hsv.saturation
        // Only the fraction of the hue counts, so 1.25 acts as 0.25; the fraction times 6 gives
        // the sector i and the position f within it.
        val h6 = (hsv.hue - Math.floor(hsv.hue.toDouble()).toFloat()) * 6
        val i = h6.toInt()
        val f = h6 - i
        val p = v * (1 - s)
        val q = v * (1 - f * s)
        val t = v * (1 - (1 - f) * s)
        // For hue 0.5, h6 = 3, i = 3 and f = 0, so q = v and the color is (p, v, v); else takes
        // sector 5.
        val rgb = when (i) {
            0 -> floatArrayOf(v, t, p)
            1 -> floatArrayOf(q, v, p)
            2 -> floatArrayOf(p, v, t)
            3 -> floatArrayOf(p, q, v)
            4 -> floatArrayOf(t, p, v)
            else -> floatArrayOf(v, p, q)
        }
        var result = 0
        // k = 0, 1, 2 shifts red by 16, green by 8 and blue by 0 bits after rounding each to
        // 0..255.
        for (k in 0..2) result = result or (Math.round(rgb[k] * 255).coerceIn(0, 255) shl (16 - 8 * k))
        return result
    }
}
