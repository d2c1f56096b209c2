package rs.lib.mp.pixi.font

import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PointResolver

/**
 * One character, or one joined run of characters, drawn into the font texture: its region there,
 * the pen advance and the offset of the region from the pen position.
 */
abstract class Glyph {
    var text: String? = null
    var advance = 0f
    var offsetX = 0f
    var offsetY = 0f
    var region: PointResolver? = null

    @JvmField
    protected var texture: MpTexture? = null

    abstract fun release()
}
