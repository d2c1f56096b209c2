package rs.lib.mp.math

/** IEEE 754 half precision (binary16) bits of a float, rounded to nearest even. */
object HalfFloatUtil {

    @JvmStatic
    fun toHalf(value: Float): Short {
        val bits = java.lang.Float.floatToRawIntBits(value)
        val sign = (bits ushr 16) and 0x8000
        val exp = (bits ushr 23) and 0xff
        var mant = bits and 0x7fffff
        if (exp == 0xff) {
            // Infinity keeps a zero mantissa, NaN gets a quiet one.
            return (sign or 0x7c00 or (if (mant != 0) 0x200 else 0)).toShort()
        }
        val e = exp - 127 + 15
        if (e >= 0x1f) return (sign or 0x7c00).toShort()
        if (e <= 0) {
            if (e < -10) return sign.toShort()
            // Subnormal: the implicit bit joins the mantissa, which shifts right.
            mant = mant or 0x800000
            val shift = 14 - e
            var half = mant ushr shift
            val rest = mant and ((1 shl shift) - 1)
            val halfway = 1 shl (shift - 1)
            if (rest > halfway || (rest == halfway && (half and 1) != 0)) half++
            return (sign or half).toShort()
        }
        var half = (e shl 10) or (mant ushr 13)
        val rest = mant and 0x1fff
        // A carry out of the mantissa moves into the exponent, which is the right result.
        if (rest > 0x1000 || (rest == 0x1000 && (half and 1) != 0)) half++
        return (sign or half).toShort()
    }
}
