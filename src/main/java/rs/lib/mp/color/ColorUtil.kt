package rs.lib.mp.color

/** Color transform helpers; see [ColorTransformUtil] for the layout. */
object ColorUtil {

    @JvmStatic
    fun createColorTransform(): FloatArray = ColorTransformUtil.create()

    @JvmStatic
    fun copy(src: FloatArray, dst: FloatArray?) {
        checkNotNull(dst)
        src.copyInto(dst, 0, 0, 8)
    }

    @JvmStatic
    fun concatColorTransforms(child: FloatArray?, parent: FloatArray, result: FloatArray?): FloatArray =
        ColorTransformUtil.concat(checkNotNull(child), parent, checkNotNull(result))

    /** Lights [ct] with [color]: the r, g, b multipliers become its channels, alpha and offsets neutral. */
    @JvmStatic
    fun setLight(ct: FloatArray, color: Int) {
        ct[0] = (color shr 16 and 0xff) / 255f
        ct[1] = (color shr 8 and 0xff) / 255f
        ct[2] = (color and 0xff) / 255f
        ct[3] = 1f
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
        ct[7] = 0f
    }

    /** The channel-wise linear blend of two 0xRRGGBB colors, [t] 0 giving [c0] and 1 giving [c1]. */
    @JvmStatic
    fun interpolate(c0: Int, c1: Int, t: Float): Int {
        var result = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val a = c0 shr shift and 0xff
            val b = c1 shr shift and 0xff
            val c = Math.round(a + (b - a) * t).coerceIn(0, 255)
            result = result or (c shl shift)
        }
        return result
    }

    /** The HSL lightness of a 0xRRGGBB color: the mean of its largest and smallest channel, in 0..1. */
    @JvmStatic
    fun getLightness(color: Int): Float {
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        return (maxOf(r, g, b) + minOf(r, g, b)) / 510f
    }
}
