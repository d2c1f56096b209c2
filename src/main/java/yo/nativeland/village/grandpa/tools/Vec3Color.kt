package yo.nativeland.village.grandpa.tools

import rs.lib.mp.math.Vec3

/** The 0xRRGGBB colour of an r, g, b vector with channels in 0..1 (the mood indicator's bar). */
fun Vec3.toColor(): Int {
    var color = 0
    for (i in 0..2) color = color or (Math.round(data[i].coerceIn(0f, 1f) * 255) shl (16 - 8 * i))
    return color
}
