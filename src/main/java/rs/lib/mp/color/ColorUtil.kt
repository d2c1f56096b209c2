package rs.lib.mp.color

import rs.lib.mp.math.Vec4

/** Color transform helpers; see [ColorTransformUtil] for the layout. */
object ColorUtil {

    @JvmStatic
    fun createColorTransform(): FloatArray = ColorTransformUtil.create()

    /** A transform that multiplies by [color]'s r, g, b, a (components in 0..1). */
    @JvmStatic
    fun createColorTransform(color: Vec4): FloatArray =
        floatArrayOf(color.data[0], color.data[1], color.data[2], color.data[3], 0f, 0f, 0f, 0f)

    @JvmStatic
    fun copy(src: FloatArray, dst: FloatArray?) {
        checkNotNull(dst)
        src.copyInto(dst, 0, 0, 8)
    }

    @JvmStatic
    fun concatColorTransforms(child: FloatArray?, parent: FloatArray, result: FloatArray?): FloatArray =
        ColorTransformUtil.concat(checkNotNull(child), parent, checkNotNull(result))

    /** Lights [ct] with [color]: the r, g, b multipliers become its channels, alpha and offsets neutral. */
    @JvmStatic
    fun setLight(ct: FloatArray, color: Int) {
        ct[0] = (color shr 16 and 0xff) / 255f
        ct[1] = (color shr 8 and 0xff) / 255f
        ct[2] = (color and 0xff) / 255f
        ct[3] = 1f
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
        ct[7] = 0f
    }

    /** Lights [ct] with [color] ([setLight]) and adds [addColor] times [brightness] to the offsets. */
    @JvmStatic
    @JvmOverloads
    fun applyLight(ct: FloatArray, color: Int, addColor: Int, brightness: Float = 1f) {
        setLight(ct, color)
        addColor(ct, addColor, brightness)
    }

    /** The channel-wise linear blend of two 0xRRGGBB colors, [t] 0 giving [c0] and 1 giving [c1]. */
    @JvmStatic
    fun interpolate(c0: Int, c1: Int, t: Float): Int {
        var result = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val a = c0 shr shift and 0xff
            val b = c1 shr shift and 0xff
            val c = Math.round(a + (b - a) * t).coerceIn(0, 255)
            result = result or (c shl shift)
        }
        return result
    }

    /** The HSL lightness of a 0xRRGGBB color: the mean of its largest and smallest channel, in 0..1. */
    @JvmStatic
    fun getLightness(color: Int): Float {
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        return (maxOf(r, g, b) + minOf(r, g, b)) / 510f
    }

    /** A transform that multiplies each color channel by 1 + [delta], as [adjustBrightness] does. */
    @JvmStatic
    fun brightnessTransform(delta: Float): FloatArray =
        ColorTransformUtil.create().also { for (i in 0..2) it[i] = 1f + delta }

    /** The identity transform with the alpha multiplier [alpha]. */
    @JvmStatic
    fun createAlphaTransform(alpha: Float): FloatArray = ColorTransformUtil.create().also { it[3] = alpha }

    /** [ct] applied first, then [parent]; written into [result], which may be either input. */
    @JvmStatic
    @JvmOverloads
    fun concat(ct: FloatArray, parent: FloatArray, result: FloatArray = ct): FloatArray =
        ColorTransformUtil.concat(ct, parent, result)

    @JvmStatic
    fun combine(ct: FloatArray, parent: FloatArray): FloatArray = concat(ct, parent, ct)

    @JvmStatic
    @JvmOverloads
    fun multiply(ct: FloatArray, parent: FloatArray, result: FloatArray = ct): FloatArray = concat(ct, parent, result)

    /** Multiplies the r, g, b multipliers of [ct] by the channels of [color]. */
    @JvmStatic
    fun multiply(ct: FloatArray, color: Int) {
        for (i in 0..2) ct[i] *= channel(color, i)
    }

    /** The channel-wise product of two 0xRRGGBB colors. */
    @JvmStatic
    fun multiply(c1: Int, c2: Int): Int = rgb { channel(c1, it) * channel(c2, it) }

    /** Multiplies by [color]: r, g, b multipliers from its channels, alpha multiplier [alpha], no offsets. */
    @JvmStatic
    @JvmOverloads
    fun setColor(ct: FloatArray, color: Int, alpha: Float = 1f) {
        setLight(ct, color)
        ct[3] = alpha
    }

    /** Only the r, g, b multipliers, from the channels of [color]. */
    @JvmStatic
    fun setRgb(ct: FloatArray, color: Int) {
        for (i in 0..2) ct[i] = channel(color, i)
    }

    /** Tints by [color]: the r, g, b multipliers go from 1 ([amount] 0) to its channels ([amount] 1). */
    @JvmStatic
    @JvmOverloads
    fun setTint(ct: FloatArray, color: Int, amount: Float = 1f) {
        setLight(ct, color)
        for (i in 0..2) ct[i] = 1f + (ct[i] - 1f) * amount
    }

    /** [setTint], with the alpha multiplier [alpha]. */
    @JvmStatic
    @JvmOverloads
    fun applyTint(ct: FloatArray, color: Int, amount: Float, alpha: Float = 1f) {
        setTint(ct, color, amount)
        ct[3] = alpha
    }

    /** Moves the r, g, b multipliers of [ct] toward the channels of [color] by [t]. */
    @JvmStatic
    fun mixColor(ct: FloatArray, color: Int, t: Float) {
        for (i in 0..2) ct[i] += (channel(color, i) - ct[i]) * t
    }

    @JvmStatic
    fun setMixedColor(ct: FloatArray, c1: Int, c2: Int, t: Float) = setColor(ct, interpolate(c1, c2, t))

    /** Adds [color] times [amount] to the r, g, b offsets. */
    @JvmStatic
    fun addColor(ct: FloatArray, color: Int, amount: Float) {
        for (i in 0..2) ct[i + 4] += channel(color, i) * amount
    }

    /** Multiplies the r, g, b multipliers, and the alpha one when [withAlpha], by [k], into [result]. */
    @JvmStatic
    fun scale(ct: FloatArray, k: Float, withAlpha: Boolean, result: FloatArray): FloatArray {
        copy(ct, result)
        for (i in 0..(if (withAlpha) 3 else 2)) result[i] *= k
        return result
    }

    /** [color] with each channel times [k], clamped. */
    @JvmStatic
    fun scale(color: Int, k: Float): Int = rgb { channel(color, it) * k }

    /** [ct] applied to the 0xRRGGBB [color]. */
    @JvmStatic
    fun applyColorTransform(color: Int, ct: FloatArray): Int = rgb { channel(color, it) * ct[it] + ct[it + 4] }

    /** The 0xAARRGGBB [argb] laid over the 0xRRGGBB [color] with its own alpha. */
    @JvmStatic
    fun overlay(color: Int, argb: Int): Int = interpolate(color, argb and 0xffffff, (argb ushr 24) / 255f)

    @JvmStatic
    fun toArgb(color: Int, alpha: Float): Int = (Math.round(alpha.coerceIn(0f, 1f) * 255) shl 24) or (color and 0xffffff)

    /** The perceived brightness of a 0xRRGGBB color (0.299 r + 0.587 g + 0.114 b), in 0..1. */
    @JvmStatic
    fun brightness(color: Int): Float = 0.299f * channel(color, 0) + 0.587f * channel(color, 1) + 0.114f * channel(color, 2)

    /** [color] with each channel times 1 + [delta]. */
    @JvmStatic
    fun adjustBrightness(color: Int, delta: Float): Int = scale(color, 1f + delta)

    /** Writes the channels of [color] into [out] (r, g, b in 0..1). */
    @JvmStatic
    fun toRgb(out: FloatArray, color: Int) {
        for (i in 0..2) out[i] = channel(color, i)
    }

    /** Writes r, g, b of [color] and [alpha] into [out]. */
    @JvmStatic
    fun fillRgba(out: FloatArray, color: Int, alpha: Float) {
        toRgb(out, color)
        out[3] = alpha
    }

    /** Hue, saturation and lightness of a 0xRRGGBB color, each in 0..1, written into [out]. */
    @JvmStatic
    @JvmOverloads
    fun rgbToHsl(color: Int, out: FloatArray = FloatArray(3)): FloatArray {
        val r = channel(color, 0)
        val g = channel(color, 1)
        val b = channel(color, 2)
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val l = (max + min) / 2
        val d = max - min
        out[0] = hue(r, g, b, max, d)
        out[1] = if (d == 0f) 0f else if (l > 0.5f) d / (2 - max - min) else d / (max + min)
        out[2] = l
        return out
    }

    @JvmStatic
    fun hslToRgb(hsl: FloatArray): Int {
        val h = hsl[0]
        val s = hsl[1]
        val l = hsl[2]
        if (s == 0f) return rgb { l }
        val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        return rgb { hueToRgb(p, q, h + (1 - it) / 3f) }
    }

    /** The hue in 0..1 of channels [r], [g], [b] whose largest is [max] and range [d]; 0 for a grey. */
    internal fun hue(r: Float, g: Float, b: Float, max: Float, d: Float): Float = if (d == 0f) 0f else when (max) {
        r -> (g - b) / d + (if (g < b) 6 else 0)
        g -> (b - r) / d + 2
        else -> (r - g) / d + 4
    } / 6

    private fun hueToRgb(p: Float, q: Float, t0: Float): Float {
        val t = t0 - Math.floor(t0.toDouble()).toFloat()
        return when {
            t < 1 / 6f -> p + (q - p) * 6 * t
            t < 1 / 2f -> q
            t < 2 / 3f -> p + (q - p) * (2 / 3f - t) * 6
            else -> p
        }
    }

    /** Channel [i] (0 red, 1 green, 2 blue) of a 0xRRGGBB color, in 0..1. */
    private fun channel(color: Int, i: Int): Float = (color shr (16 - 8 * i) and 0xff) / 255f

    private inline fun rgb(f: (Int) -> Float): Int {
        var result = 0
        for (i in 0..2) result = result or (Math.round(f(i) * 255).coerceIn(0, 255) shl (16 - 8 * i))
        return result
    }
}
