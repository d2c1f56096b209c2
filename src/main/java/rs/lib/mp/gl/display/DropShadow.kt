package rs.lib.mp.gl.display

/** A text's shadow: the text again in [color] at [alpha], [offsetX], [offsetY] behind it. */
class DropShadow(val color: Int, val alpha: Float) {
    var offsetX = 0f
    var offsetY = 0f
}
