/*
 * Makes a bulb icon pulse by re-lighting its colour on every event of a TimeController, while
 * setEnabled switches the subscription and the visibility together.
 */
package yo.lib.mp.gl.view.screen.eventBox

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.time.TimeController
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.core.YoStage

class IdeaBulbIndicator(private val ticker: TimeController) {
    private var state = 1
    private var enabled = true
    val bulb: TextureBitmap

    private val pulseListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            pulse((o as Number).toLong())
        }
    }

    companion object {}

    init {
        val stage = YoStage.instance.textStyle
        bulb = TextureBitmap(stage.getTexture("idea-bulb"))
        bulb.setColorLight(0x1577c3)
        state = 2
        startPulse()
    }



    private fun pulse(pass: Long) {
        if (state != 2) return
        val periodMs = 2000L
        // tp is the phase within a 2000 ms cycle, from 0 to 1, and the factor runs from 0.55 at
        // the cycle edges down to 0.2 mid-cycle; a tp of 0.25 gives 0.375.
        val tp = ((App.now() % periodMs).toFloat()) / periodMs
        val q = 0.5
        val dist = kotlin.math.abs(tp - q)
        val factor = (0.2f + 0.7f * dist).toFloat()
        val color = 0x1577c3
        val targetColor = bulb.requestColorTransform()
        ColorUtil.applyLight(targetColor, color, color, factor)
        bulb.applyColorTransform()
    }

    private fun startPulse() {
        ticker.events.add(pulseListener)
    }

    private fun stopPulse() {
        ticker.events.remove(pulseListener)
    }

    fun setEnabled(value: Boolean) {
        // Repeating the current value does nothing; a change calls pulse once so the colour
        // refreshes immediately.
        if (enabled == value) return
        enabled = value
        if (value) startPulse() else stopPulse()
        bulb.isVisible = value
        pulse(0L)
    }
}
