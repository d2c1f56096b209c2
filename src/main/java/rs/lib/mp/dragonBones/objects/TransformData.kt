package rs.lib.mp.dragonBones.objects

import rs.lib.mp.dragonBones.utils.MathUtils

/** A pose: offset, skew in radians and scale. */
class TransformData {
    @JvmField
    var x = 0f
    @JvmField
    var y = 0f
    @JvmField
    var skewX = 0f
    @JvmField
    var skewY = 0f
    @JvmField
    var scaleX = 1f
    @JvmField
    var scaleY = 1f

    /** The setup pose of the bone this transform belongs to. */
    @JvmField
    var origin: TransformData? = null

    fun copyFrom(t: TransformData) {
        x = t.x
        y = t.y
        skewX = t.skewX
        skewY = t.skewY
        scaleX = t.scaleX
        scaleY = t.scaleY
    }

    /** Adds the offsets and skews of [t] and multiplies by its scales. */
    fun add(t: TransformData) {
        x += t.x
        y += t.y
        skewX += t.skewX
        skewY += t.skewY
        scaleX *= t.scaleX
        scaleY *= t.scaleY
    }

    /** Brings both skews into -PI..PI. */
    fun normalize() {
        skewX = MathUtils.normalizeRadianDouble(skewX.toDouble()).toFloat()
        skewY = MathUtils.normalizeRadianDouble(skewY.toDouble()).toFloat()
    }
}
