/*
 * Wraps a bolt's texture bitmap in its own container so the bolt can be placed and scaled as one.
 */
package yo.lib.mp.gl.landscape.sky.lightening

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

class LighteningBolt(val body: TextureBitmap) : DisplayObjectContainer() {
    init {
        addChild(body)
    }
}
