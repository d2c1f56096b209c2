/*
 * Spins the child named wheel on every renderer tick at a rate derived from wind speed, and tints
 * it with the landscape's color transform for its distance. A house ground part at the same
 * distance is added at construction. doInit subscribes to the ticker, and onDispose unsubscribes.
 */
package yo.nativeland.valley

import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class WindWheel(name: String, distance: Float) : LandscapePart(name) {
    private lateinit var wheel: DisplayObject
    private var angle = 0f
    private val colorTransform = ColorUtil.createColorTransform()
    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val t = context.renderer.ticker.deltaMs / 1000f
            // angle is a rate per second, so multiplying it by the elapsed seconds keeps the spin
            // speed independent of frame rate.
            val alpha = angle * t
            wheel.rotation = wheel.rotation + alpha
        }
    }

    init {
        super.setDistance(distance)
        add(GroundPart2("house", distance))
    }

    private fun updateAngle() {
        val speed = context.windSpeed
        // Squaring drops the sign, which is restored below: speed 3 gives 9·π/180 ≈ 0.157 per
        // second, and speed -3 gives -0.157.
        angle = (speed * speed * Math.PI / 180f).toFloat()
        if (speed < 0) {
            angle = -angle
        }
        updateWheel()
    }

    private fun updateWheel() {
        context.findColorTransform(colorTransform, getDistance())
        DisplayUtils.setColorTransform(wheel, colorTransform)
    }

    override fun onDispose() {
        context.renderer.ticker.onTick.removeListener(tickListener)
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.weatherChanged) {
            updateAngle()
        } else if (delta.lightChanged) {
            updateWheel()
        }
    }

    override fun doInit() {
        context.renderer.ticker.onTick.addListener(tickListener)
        wheel = container.getChildByName("wheel")
        updateAngle()
    }
}
