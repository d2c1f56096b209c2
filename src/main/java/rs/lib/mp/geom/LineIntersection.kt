package rs.lib.mp.geom

object LineIntersection {
    /**
     * Where two ground paths between the depths [z1] and [z2] cross: one runs from x [ax1] to
     * [ax2], the other from [bx1] to [bx2]. Gives (x, z), or null when they are parallel or cross
     * outside that span.
     */
    fun intersectionLines(z1: Float, ax1: Float, ax2: Float, z2: Float, bx1: Float, bx2: Float): Pair<Float, Float>? {
        val d = (ax2 - ax1) - (bx2 - bx1)
        if (d == 0f) return null
        val t = (bx1 - ax1) / d
        if (t < 0f || t > 1f) return null
        return Pair(ax1 + (ax2 - ax1) * t, z1 + (z2 - z1) * t)
    }
}
