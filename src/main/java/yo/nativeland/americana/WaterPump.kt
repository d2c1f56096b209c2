/*
 * Tints a pump's body, wheel, vane and optional snow from the landscape context, and turns the
 * wheel on every renderer tick at a rate set by wind speed. doInit registers the tick listener and
 * onDispose removes it. Colours and spin rate are recomputed together.
 */
package yo.nativeland.americana

import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class WaterPump : LandscapePart("waterPump") {
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var vane: DisplayObject
    private val wheelSpinListener: ObjectEventListener<Any?> =
        object : ObjectEventListener<Any?> {
            override fun onEvent(event: Any?) {
                spin((event as Number).toLong())
            }

            private fun spin(tick: Long) {
                // Dividing deltaMs by 1000 gives seconds, so windAngle acts as a per-second rate.
                val dt = landscapeContext.renderer.ticker.deltaMs / 1000.0f
                wheel.rotation = wheel.rotation + windAngle * dt
            }
        }
    private lateinit var wheel: DisplayObject
    private var windAngle = 0.0f

    override fun doInit() {
        // Falls back to the whole part when there is no body child.
        body = container.getChildByNameOrNull("body") ?: container
        snow = container.getChildByNameOrNull("snow")
        vane = container.getChildByName("vane")
        wheel = container.getChildByName("wheel")
        applyColors()
        // Registered only after wheel is assigned, since the listener reads it on every tick.
        landscapeContext.renderer.ticker.onTick.add(wheelSpinListener)
    }

    override fun onDispose() {
        landscapeContext.renderer.ticker.onTick.remove(wheelSpinListener)
    }

    override fun doContextChange(delta: ContextDelta) {
        // windAngle changes only through applyColors, so the spin rate tracks wind only when one
        // of these flags is set.
        if (delta.allChanged || delta.weatherChanged || delta.lightChanged) {
            applyColors()
        }
    }

    private fun applyColors() {
        var t = this.landscapeContext.windSpeed
        // Spin speed grows with the square of the wind speed and follows its direction
        this.windAngle = (t * t * Math.PI / 180.0f).toFloat()
        if (t < 0.0f) {
            this.windAngle = -this.windAngle
        }
        var bodyCt = body.requestColorTransform()
        landscapeContext.findColorTransform(bodyCt, 1200.0f)
        body.applyColorTransform()
        // Wheel and vane copy the body's transform, so the three share one tint, while snow gets
        // its own.
        ColorUtil.copy(bodyCt, wheel.requestColorTransform())
        wheel.applyColorTransform()
        ColorUtil.copy(bodyCt, vane.requestColorTransform())
        vane.applyColorTransform()
        var snow = this.snow
        if (snow != null) {
            var ct = snow.requestColorTransform()
            landscapeContext.findColorTransform(ct, 1200.0f, "snow")
            snow.applyColorTransform()
        }
    }
}
