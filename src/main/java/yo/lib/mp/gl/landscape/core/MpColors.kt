package yo.lib.mp.gl.landscape.core

/**
 * Three ARGB colours that stand for a landscape, the first the most prominent, as the system asks
 * of a wallpaper.
 */
class MpColors(val color1: Int, val color2: Int, val color3: Int)

