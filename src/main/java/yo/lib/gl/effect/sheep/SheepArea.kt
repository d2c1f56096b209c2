package yo.lib.gl.effect.sheep

import kotlin.random.Random
import rs.lib.mp.geom.Polygon

/**
 * The ground a flock grazes on: a polygon in the landscape's vector units.
 */
class SheepArea {
    private lateinit var outline: Polygon

    fun setOutline(value: Polygon) {
        outline = value
    }

    /**
     * Even-odd rule: a point is inside when a ray from it crosses the outline an odd number of times.
     */
    fun contains(x: Double, y: Double): Boolean {
        val v = outline.vertices
        var inside = false
        var j = v.size - 2
        for (i in 0 until v.size step 2) {
            val xi = v[i]
            val yi = v[i + 1]
            val xj = v[j]
            val yj = v[j + 1]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * A random point inside the outline, as x, y.
     */
    fun randomPoint(): DoubleArray {
        val v = outline.vertices
        val xs = v.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = v.filterIndexed { i, _ -> i % 2 == 1 }
        val minX = xs.min()
        val minY = ys.min()
        val width = xs.max() - minX
        val height = ys.max() - minY
        while (true) {
            val x = minX + Random.nextDouble() * width
            val y = minY + Random.nextDouble() * height
            if (contains(x, y)) return doubleArrayOf(x, y)
        }
    }
}
