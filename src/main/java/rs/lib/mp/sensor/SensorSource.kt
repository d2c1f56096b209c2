package rs.lib.mp.sensor

import rs.core.event.FunctionSignal
import rs.lib.mp.math.Vec3

/** A sensor's latest reading in [getValue] (x, y, z); [getOnChange] fires after each new one. */
interface SensorSource {
    fun getOnChange(): FunctionSignal<Any?>

    fun getValue(): Vec3
}
