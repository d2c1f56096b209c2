package rs.lib.mp.pixi

/** A width and a height. */
class PixiSize(@JvmField var width: Float = 0f, @JvmField var height: Float = 0f) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
}
