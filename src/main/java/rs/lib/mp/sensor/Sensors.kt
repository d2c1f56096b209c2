package rs.lib.mp.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import rs.core.Platform
import rs.core.event.FunctionSignal
import rs.lib.mp.math.Vec3

/**
 * The accelerometer as a [SensorSource]: listened to only while [isEnabled]; a device without one
 * never changes its value (0, 0, 0).
 */
class Sensors : SensorSource, SensorEventListener {
    private val onChange = FunctionSignal<Any?>()
    private val value = Vec3(0f)

    /** The user's parallax option alone, whatever else keeps the sensor off. */
    var enabledFromOptions = false

    var isEnabled = false
        set(enabled) {
            if (field == enabled) return
            field = enabled
            val manager = Platform.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
            if (enabled) {
                val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
                manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
            } else {
                manager.unregisterListener(this)
            }
        }

    override fun getOnChange(): FunctionSignal<Any?> = onChange

    override fun getValue(): Vec3 = value

    override fun onSensorChanged(event: SensorEvent) {
        event.values.copyInto(value.data, 0, 0, 3)
        onChange.fire(null)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
