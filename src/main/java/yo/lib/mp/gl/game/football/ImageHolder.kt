/*
 * Mutable holder pairing a late-set texture bitmap with a tolerance that defaults to 0.001.
 */
package yo.lib.mp.gl.game.football

import rs.lib.mp.pixi.TextureBitmap

class ImageHolder() {
    lateinit var image : TextureBitmap
    var tolerance = 0.001f
}
