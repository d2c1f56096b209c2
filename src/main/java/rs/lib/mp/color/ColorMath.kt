package rs.lib.mp.color

object ColorMath {

    @JvmStatic
    fun multiply(c1: Int, c2: Int): Int = ColorUtil.multiply(c1, c2)

    /** The 0xAARRGGBB form of the 0xRRGGBB [color] with [alpha] in 0..1. */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int = ColorUtil.toArgb(color, alpha)

    @JvmStatic
    fun brightness(color: Int): Float = ColorUtil.brightness(color)

    /** [color] darkened by [amount]: 0.2 keeps 80% of each channel. */
    @JvmStatic
    fun shade(color: Int, amount: Float): Int = ColorUtil.scale(color, 1 - amount)

    /**
     * A beat of [perMinute] pulses a minute at [seconds]: 1 at each beat's start, dipping smoothly to
     * 1 - [depth] halfway between beats.
     */
    @JvmStatic
    fun pulse(seconds: Float, perMinute: Float, depth: Float): Float =
        1 - depth * (0.5f - 0.5f * Math.cos(2 * Math.PI * seconds * perMinute / 60).toFloat())

    /**
     * A light's flicker: [perSecond] times a second a new level between 1 - [depth] and 1, the same
     * for the same moment, blended linearly from the previous one.
     */
    @JvmStatic
    fun flicker(seconds: Float, perSecond: Float, depth: Float): Float {
        val x = seconds * perSecond
        val i = Math.floor(x.toDouble()).toInt()
        val t = x - i
        return 1 - depth * (noise(i) * (1 - t) + noise(i + 1) * t)
    }

    /** A fixed pseudo-random value in 0..1 for [i]. */
    private fun noise(i: Int): Float {
        var h = i * -0x61c88647
        h = h xor (h ushr 15)
        h *= 0x2c1b3c6d
        h = h xor (h ushr 12)
        return (h and 0xffff) / 65535f
    }
}
