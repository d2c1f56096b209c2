package yo.lib.mp.gl.landscape.context

/**
 * A hold on the scene's light that a still shot sets: while [brightness] holds a value, the
 * ambient light is white scaled to it, whatever the hour and the weather.
 */
class LightHold(private val colors: AmbientColors) {
    val brightness = Value()

    inner class Value {
        var value = Double.NaN
            private set

        fun set(value: Double) {
            this.value = value
            colors.refresh()
        }

        fun clear() = set(Double.NaN)
    }
}
