/*
 * Animates one garland bulb from the shared timing values of its GarlandController. Construction
 * turns off interaction, tints an optional glow child white at the host intensity, selects source
 * index 1 for bitmaps and starts with an alpha-zero tint. update turns the host time into a
 * triangle wave, shifted per bulb by a random offset, then clips and rescales it with the host
 * threshold and maxAlpha.
 */
package yo.lib.mp.gl.landscape.parts.garland

import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

class GarlandBulb(private val host: GarlandController, private val dob: DisplayObject, private var color: Int) {
    private var bulb: DisplayObject? = null
    private var glow: DisplayObject? = null
    private var phase = Float.NaN
    private var randomOffset: Float

    init {
        if (dob is DisplayObjectContainer) {
            dob.isInteractive = false
            bulb = dob.getChildByNameOrNull("bulb")
            var glow = dob.getChildByNameOrNull("glow")
            if (glow != null) {
                ColorUtil.setTint(glow.requestColorTransform(), 0xffffff, host.intensity)
                glow.applyColorTransform()
            }
            this.glow = glow
        }
        if (dob is TextureBitmap) {
            dob.setSourceIndex(1)
        }
        ColorUtil.setTint(dob.requestColorTransform(), color, 0f)
        dob.applyColorTransform()
        randomOffset = Random.nextFloat()
    }

    fun setScale(scale: Float) {
        dob.scaleX = scale
        dob.scaleY = scale
    }

    fun update() {
        var alpha = 1f
        // NaN phase means the first call, which always recomputes; after that phase adds
        // flickerAmount each call and recomputes only at 1 or more, so 0.25 recomputes every
        // fourth call.
        if (!phase.isNaN()) {
            phase += host.flickerAmount
            if (phase < 1) {
                return
            }
        }
        phase = 0f
        // Triangle wave over one period: elapsed 875, period 3500, offset 0 gives |0.25*2-1| =
        // 0.5.
        val x = abs((host.elapsed.toDouble() / host.period + randomOffset) % 1.0 * 2 - 1).toFloat()

        // With elapsed 0 (static styles), alpha stays 1 and the bulb is fully lit after scaling.
        if (host.elapsed != 0L) alpha = x

        val threshold = host.threshold
        if (alpha < threshold) {
            alpha = 0f
        } else {
            // Threshold 0.5 and wave 0.75 give maxAlpha*0.25/0.5 = half of maxAlpha.
            alpha = (host.maxAlpha * (alpha - threshold)) / (1 - threshold)
        }
        ColorUtil.setTint(dob.requestColorTransform(), color, alpha)
        dob.applyColorTransform()
    }
}
