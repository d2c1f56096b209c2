/*
 * A UI atlas texture that measures the reserved region's padding and the first row below every
 * region.
 */
package rs.lib.mp.pixi

import rs.lib.mp.fb.FbAtlas

class UiAtlas(texture: MpTexture, atlas: FbAtlas, index: Int) : TextFormat(texture, atlas, index) {

    var reservedPadding = 0
        private set

    /** Glyphs are drawn into the texture below its last region. */
    val glyphAreaTop: Int = (0 until atlas.subTextureCount).maxOfOrNull {
        // Throws if a listed sub-texture has no rect; an empty atlas gives 0.
        findRect(atlas.getSubTexture(it).name())!!.bottom.toInt() + 1
    } ?: 0

    init {
      val reservedRect = checkNotNull(this.findRect("reserved"))
      this.reservedPadding = reservedRect.width.toInt()+2
    }
}
