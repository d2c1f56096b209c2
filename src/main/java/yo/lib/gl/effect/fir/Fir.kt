package yo.lib.gl.effect.fir

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import rs.core.event.ObjectEventListener
import rs.core.time.TimeController
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.monitor.LandscapeMonitor

/**
 * One fir drawn by its art container. The fir sways in the wind while it plays; its "snow" child
 * shows in winter and its "lights" child (New Year lights) while the monitor is in the New Year
 * season. The lights take the light colour at night, the other children the base colour.
 */
class Fir(
    private val container: DisplayObjectContainer,
    private val ticker: TimeController,
    private val isWinter: Boolean,
    private val monitor: LandscapeMonitor
) {
    private val snow = container.getChildByNameOrNull("snow")
    private val lights = container.getChildByNameOrNull("lights")
    private var windSpeed = 0f
    private var phase = 0f

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            phase = ((phase + value * 2 * PI / SWAY_PERIOD_MS) % (2 * PI)).toFloat()
            updateRotation()
        }
    }

    private val monitorListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            lights?.isVisible = monitor.isActive()
        }
    }

    var play = false
        set(value) {
            if (field == value) return
            field = value
            if (value) ticker.onTick.add(tickListener) else ticker.onTick.remove(tickListener)
        }

    init {
        snow?.isVisible = isWinter
        lights?.isVisible = monitor.isActive()
        monitor.onChange.add(monitorListener)
    }

    fun dispose() {
        play = false
        monitor.onChange.remove(monitorListener)
    }

    fun updateLight(baseColor: FloatArray, snowColor: FloatArray, lightColor: FloatArray, isNight: Boolean) {
        for (child in container.children) {
            val ct = when {
                child === snow -> snowColor
                child === lights && isNight -> lightColor
                else -> baseColor
            }
            child.setColorTransform(ct)
        }
    }

    /**
     * A NaN speed counts as calm. The fir leans with the wind's sign and sways by its strength.
     */
    fun setWindSpeedMs(speed: Float) {
        windSpeed = if (speed.isNaN()) 0f else speed
        updateRotation()
    }

    private fun updateRotation() {
        val degrees = windSpeed * LEAN_DEGREES_PER_MS + abs(windSpeed) * SWAY_DEGREES_PER_MS * sin(phase)
        container.rotation = (degrees * PI / 180).toFloat()
    }

    companion object {
        private const val SWAY_PERIOD_MS = 2000.0
        private const val LEAN_DEGREES_PER_MS = 0.2f
        private const val SWAY_DEGREES_PER_MS = 0.1f
    }
}
