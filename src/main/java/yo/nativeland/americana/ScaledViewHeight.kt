package yo.nativeland.americana

import rs.core.MathUtil
import rs.lib.mp.gl.core.Projection2
import yo.lib.mp.gl.landscape.core.LandscapeView

class ScaledViewHeight(
    private val landscapeView: LandscapeView,
) : Projection2() {
    /**
     * Stops listening for resizes once the projection is disposed.
     */
    override fun dispose() {
        landscapeView.renderer.onResize.unsubscribe(resetListener)
    }

    private val resetListener: () -> Unit = {
        changeEvent.fire(null)
    }

    init {
        // Every view resize fires onChange so dependents re-project.
        landscapeView.renderer.onResize.subscribe(resetListener)
    }

    /**
     * Below minZ the base projection is unchanged; above it, y is shifted by the projection
     * difference between z 220 and an effective z that goes from 220 to 275 as y goes from 975 to
     * 1095 scaled units.
     */
    override fun projectY(z: Float, y: Float): Float {
        val value = super.projectY(z, y)
        val wx = landscapeView.vectorScale
        val minZ = 975f * wx
        if (y <= minZ) return value
        val maxZ = 1095f * wx
        // For example, y = 1035 * scale gives an effective z of 247.5 under linear interpolation.
        val effectiveZ = MathUtil.interpolate(y, minZ, maxZ, 220f, 275f)
        val y1 = groundYAtDistance(220f)
        return value + (groundYAtDistance(effectiveZ) - y1)
    }

    /** The ground's screen y at a ground distance: the depth is zoom times the distance. */
    private fun groundYAtDistance(distance: Float): Float = super.projectY(0f, distance * zoom)
}
