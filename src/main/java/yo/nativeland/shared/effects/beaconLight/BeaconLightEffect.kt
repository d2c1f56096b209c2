/*
 * Combines a lamp image and a rotating beam into one non-interactive container. tick advances the
 * azimuth with elapsed time and hands it to the BeaconBeam that reshapes rayImage. It then derives
 * an intensity that dims the ray's color on each tick. refresh reapplies the colors without moving
 * the beam.
 */
package yo.nativeland.shared.effects.beaconLight

import kotlin.math.PI
import kotlin.math.cos
import rs.core.CoreConfig
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap

class BeaconLightEffect(
    private val lampImage: TextureBitmap,
    private val rayImage: TextureBitmap
) : DisplayObjectContainer() {
    private var azimuth = 0f
    private var speed = 1.7f
    var rayColorTransform = ColorUtil.createColorTransform()
    private val beam: BeaconBeam = BeaconBeam(rayImage)
    private var intensity = 1f


    init {
        isInteractive = false
        // The ray is added before the lamp, so the lamp comes after it in child order.
        addChild(rayImage)
        beam.setAngle(azimuth)
        addChild(lampImage)
    }

    /**
     * Only the ray receives rayColorTransform after scaling by intensity; the lamp takes the stage
     * color multiplier directly.
     */
    private fun updateRayColor() {
        val ct = PixiStage.getCurrent().colorMultiplier
        ColorUtil.scale(rayColorTransform, intensity, false, ct)
        lampImage.setColorTransform(ct)
        rayImage.setColorTransform(rayColorTransform)
    }

    fun refresh() {
        updateRayColor()
    }

    fun setAzimuth(value: Float) {
        azimuth = value
        beam.setAngle(value)
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setBeamLength(value: Float) {
        beam.setLength(value)
    }

    fun setBeamScale(value: Float) {
        beam.setScale(value)
    }

    fun tick(dt: Long) {
        val defaultFPS = 20L
        // The degrees advanced scale with dt: with speed 1.7, dt 50 and a tickScale of 1, the beam
        // turns 4.25 degrees per tick.
        val nextAzimuth = azimuth + speed * dt / defaultFPS / CoreConfig.tickScale
        setAzimuth(
            if (nextAzimuth > 360) {
                0f
            } else {
                nextAzimuth
            }
        )
        // The lamp is only bright while the beam faces the viewer
        intensity = 0f
        val deg = azimuth
        // Between 90 and 270 the intensity stays 0. Outside that range, cos gives 1 at 0 degrees
        // and 0.5 at 60 or 300 degrees.
        if (deg < 90 || deg > 270) {
            val rad = deg * PI / 180
            intensity = cos(rad).toFloat()
        }
        updateRayColor()
    }


    override fun doDispose() {
    }

    companion object {

    }
}
