/*
 * Builds the sun from two atlas bitmaps centred on their pivots: a disc that reuses the moon's
 * back texture and a crown drawn over it. SunBox moves and scales this container and sets the
 * colour transforms and alphas of both parts.
 */
package yo.lib.mp.gl.landscape.sky.space

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureBitmap

class SunSprite(atlas: TextFormat) : DisplayObjectContainer() {
    val disc: TextureBitmap
    val crown: TextureBitmap

    init {
        name = "Sun"
        var frame = atlas.findTexture("moon_back")
        val disc = TextureBitmap(frame)
        disc.pivotX = disc.width / 2
        disc.pivotY = disc.height / 2
        disc.scaleX = 1f
        disc.scaleY = 1f
        addChild(disc)
        this.disc = disc

        frame = atlas.findTexture("crown")
        val crown = TextureBitmap(frame)
        crown.pivotX = crown.width / 2
        crown.pivotY = crown.height / 2
        crown.scaleX = 1f
        crown.scaleX = 1f
        addChild(crown)
        this.crown = crown
    }
}
