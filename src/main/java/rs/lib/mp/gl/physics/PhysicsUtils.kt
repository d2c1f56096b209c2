package rs.lib.mp.gl.physics

object PhysicsUtils {
    /** The force that a wind of [speed] (signed, m/s) puts on a swaying body: [factor] degrees of lean per m/s. */
    @JvmStatic
    fun computeWindForce(speed: Float, factor: Float): Float = speed * factor
}
