/*
 * Turns a rotation angle and a beam length into the four corners of a textured quad, so that a
 * flat image reads as a light beam sweeping around a vertical axis. computeBeamVertices does the
 * projection. updateVertices puts the near edge at the point given by the config's min and max
 * values and the far edge at the projected reach. It hides the image when the beam points almost
 * straight toward or away from the viewer.
 */
package yo.nativeland.shared.effects.beaconLight

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.pixi.TextureBitmap

class BeaconBeam(
    private val image: TextureBitmap
) {
    private var angle = 0f
    private var scale = 1f
    private var length = 400f
    private var height = 70f
    private var width = 5f


    /**
     * Vertices 0 and 3 form the near edge at x = min value and span the width. Vertices 1 and 2
     * form the far edge and span the projected height.
     */
    private fun updateVertices() {
        val p = computeBeamVertices(angle, length, width, height)
        // With the default length, angles 0 and 180 give a reach near 0, so the image is hidden.
        // Angle 90 gives about -250 and angle 270 about +250.
        image.isVisible = abs(p[0]) > 2;
        image.setVertex(0, BeaconLightConfig.getMinValue() * scale, (p[2] + BeaconLightConfig.getMaxValue()) * scale)
        image.setVertex(1, (p[0] + BeaconLightConfig.getMinValue()) * scale, (p[3] + BeaconLightConfig.getMaxValue()) * scale)
        image.setVertex(2, (p[0] + BeaconLightConfig.getMinValue()) * scale, (p[4] + BeaconLightConfig.getMaxValue()) * scale)
        image.setVertex(3, BeaconLightConfig.getMinValue() * scale, (p[1] + BeaconLightConfig.getMaxValue()) * scale)
    }

    fun setAngle(value: Float) {
        angle = value
        updateVertices()
    }

    fun setLength(value: Float) {
        length = value
        updateVertices()
    }

    fun setScale(value: Float) {
        scale = value
    }

    companion object {
        /**
         * Projects the rotating beam with a simple perspective: the far end and the
         * vertical extent at the far end shrink with depth, the near extent does not.
         */
        fun computeBeamVertices(angle: Float, length: Float, width: Float, height: Float): FloatArray {
            var pz = 100f

            // Angle 0 maps to -90 degrees, so at rest cos is 0 and sin is -1.
            val ang: Double = ((-angle - 90) * PI / 180).toFloat().toDouble()

            val p = floatArrayOf(
                /* 0 */ (cos(ang) * length).toFloat(),
                /* 1 */ width / 2,
                /* 2 */ -width / 2,
                /* 3 */ -height / 2,
                /* 4 */ height / 2,
            )
            // Depth follows sin. For length 400 it runs from -100 at angle 0 to 700 at angle 180,
            // so d runs from 400 to 1200.
            pz = (sin(ang) * length + pz + 200f).toFloat()

            val perspZoom = 500f;
            val d: Float = perspZoom + pz
            val d2: Float = perspZoom + 0f
            // Indices 1 and 2 are scaled by 500/500, so the near width stays as given. Reach and
            // far height are scaled by 500/d, which is 0.625 at angle 90 and turns height 70 into
            // about ±21.9.
            p.forEachIndexed { i, value ->
                p[i] = value * perspZoom / (if (i == 1 || i == 2) d2 else d);
            }

            return p;


        }
    }


}
