/*
 * Produces a wind speed that wanders around the landscape context's wind speed by feeding that
 * speed, a range and a curve into an InterpolatedValue, and relays each of its changes through
 * changeEvent. After setContext attaches a context, weather or full context changes recompute
 * these parameters, and dispose detaches both subscriptions and stops the interpolator.
 */
package yo.lib.mp.gl.landscape.parts.wind

import kotlin.math.abs
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.severe
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta

/**
 * Wind speed that drifts randomly around the wind speed of the landscape context.
 */
class DynamicWindModel {
    private var context: LandscapeContext? = null
    private val model = InterpolatedValue()

    val changeEvent = FunctionSignal<Any?>()

    init {
        // A rate of 5 gives the interpolator a tick delay of 1000 / 5 = 200 ms times
        // CoreConfig.density.
        model.setRate(5f)
        model.changeEvent.subscribe(::onWindGeneratorChange)
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        if (context == null) return
        val delta = (event as DeltaEvent).delta as ContextDelta
        if (!(delta.allChanged || delta.weatherChanged)) return
        updateWind()
    }

    private fun onWindGeneratorChange(value: Any?) {
        changeEvent.fire(null)
    }

    fun dispose() {
        model.changeEvent.unsubscribe(::onWindGeneratorChange)
        model.stop()
        context?.let { ctx ->
            ctx.changeEvent.unsubscribe(::onLandscapeContextChange)
            context = null
        }
    }

    val speed: Float
        get() = model.getValue()

    fun setContext(value: LandscapeContext?) {
        // Only a change from null to a context or from a context to null is accepted; swapping one
        // context for another is reported and ignored.
        if (context != null && value != null) {
            severe("DynamicWindModel, context is already set")
            return
        }
        val currentContext = context
        if (currentContext != value) {
            currentContext?.changeEvent?.unsubscribe(::onLandscapeContextChange)
            context = value
            value?.changeEvent?.subscribe(::onLandscapeContextChange)
            if (value != null) {
                updateWind()
            }
        }
    }

    fun setEnabled(enabled: Boolean) {
        model.setEnabled(enabled)
    }

    private fun updateWind() {
        val ctx = context ?: return
        val windSpeed: Float = ctx.windSpeed.let { if (it.isNaN()) 0f else it }
        val originalWindSpeed: Float = ctx.weather.wind.speed.value.let { if (it.isNaN()) 0f else it }
        // The drift range is 20% of a speed magnitude: with context speed 5 and weather speed 3 it
        // is 0.2 * 5 = 1, while context speed 4 and weather speed 8 use their average 6, giving
        // 1.2.
        val range = 0.2f * (if (abs(originalWindSpeed) <= abs(windSpeed)) abs(windSpeed) else (abs(originalWindSpeed) + abs(windSpeed)) / 2f)
        val rate = abs(windSpeed / 1f)
        // The linear term is zero and the acceleration equals the speed magnitude, so stronger
        // wind moves faster between random targets.
        val curve = InterpolatedValue.QuadraticCurve(0 * rate, rate)
        model.setRange(range)
        model.setCurve(curve)
        model.setValue(windSpeed)
    }
}
