package rs.lib.mp.color

object ColorConverter {

    /** Writes the channels of the 0xRRGGBB [color] into [out]. */
    @JvmStatic
    fun toRgb(color: Int, out: RgbColor): RgbColor {
        out.r = (color shr 16 and 0xff) / 255f
        out.g = (color shr 8 and 0xff) / 255f
        out.b = (color and 0xff) / 255f
        return out
    }
}
