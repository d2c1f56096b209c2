package rs.lib.mp.pixi

/** A width and a height. */
class PixiSize(var width: Float = 0f, var height: Float = 0f) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
}
