package yo.lib.mp.gl.landscape.parts.water.animated

import rs.lib.mp.color.ColorInterpolator

/**
 * The colour scales of animated water by its look, each giving the colour for a wind speed.
 */
object WaterColor {
    @JvmField
    val DEEP: ColorInterpolator = WaterColorDeep.INSTANCE

    @JvmField
    val SHALLOW: ColorInterpolator = WaterColorShallow.INSTANCE

    @JvmField
    val MURKY: ColorInterpolator = WaterColorMurky.INSTANCE
}
