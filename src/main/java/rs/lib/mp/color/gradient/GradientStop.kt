package rs.lib.mp.color.gradient

/** A color of a gradient at a ratio on its 0..255 scale. */
class GradientStop(private var color: Int, private val ratio: Float, private val alpha: Float = 1f) {

    fun getColor(): Int = color

    fun setColor(value: Int) {
        color = value
    }

    fun getRatio(): Float = ratio

    fun getAlpha(): Float = alpha
}

