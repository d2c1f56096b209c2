package rs.lib.mp.color

/**
 * A color transform is 8 floats: the r, g, b, a multipliers, then the r, g, b, a offsets, applied
 * as c' = c * multiplier + offset with channels in 0..1.
 */
object ColorTransformUtil {

    /** The identity transform. */
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * Writes into [result] the transform that applies [child] first and then [parent], and
     * returns it. [result] may be either input.
     */
    @JvmStatic
    fun concat(child: FloatArray, parent: FloatArray, result: FloatArray): FloatArray {
        for (i in 0..3) {
            val pm = parent[i]
            val offset = pm * child[i + 4] + parent[i + 4]
            result[i] = pm * child[i]
            result[i + 4] = offset
        }
        return result
    }
}

/** The transform that multiplies r, g and b by [multiplier] and adds [offset] to each; alpha stays. */
fun createColorTransform(multiplier: Float, offset: Float): FloatArray =
    floatArrayOf(multiplier, multiplier, multiplier, 1f, offset, offset, offset, 0f)
