package yo.lib.mp.gl.landscape.core

/**
 * A point of a landscape scene in scene units: x across, y up (NaN when the point gives no
 * height) and z into the depth.
 */
class VectorPoint(val x: Float, val y: Float, val z: Float) {
    companion object {
        fun fromXyz(x: Float, y: Float, z: Float) = VectorPoint(x, y, z)

        fun fromXz(x: Float, z: Float) = VectorPoint(x, Float.NaN, z)

        fun create(x: Float, z: Float) = fromXz(x, z)
    }
}

