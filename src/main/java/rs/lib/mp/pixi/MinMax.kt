/*
 * Folds any count of floats to their largest or smallest, the first included.
 */
package rs.lib.mp.pixi

object MinMax {
    @JvmStatic
    fun max(first: Float, vararg rest: Float): Float = rest.fold(first) { m, v -> maxOf(m, v) }

    @JvmStatic
    fun min(first: Float, vararg rest: Float): Float = rest.fold(first) { m, v -> minOf(m, v) }
}
