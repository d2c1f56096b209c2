/*
 * Shows the "Angel" display object from the town angel sprite tree and tints it with the context's
 * "light" color transform at distance 225. The tint is reapplied when the context reports an all
 * or light change, and whenever the part is invalidated.
 */
package yo.nativeland.town

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.AsyncSpritePart

class Angel(path: String) : AsyncSpritePart("landscape/town/angel", path, null) {
    override fun buildSprite(spriteTree: SpriteTree): DisplayObjectContainer {
        return spriteTree.findDisplayObject("Angel") as DisplayObjectContainer
    }

    override fun isReady(): Boolean {
        return true
    }

    private fun updateColor() {
        val x = checkNotNull(spriteTree)
        val colorTransform = x.requestColorTransform()
        // The lookup fills the transform that the tree handed out, and applyColorTransform then
        // pushes it back onto the sprite tree.
        context.findColorTransform(colorTransform, 225f, "light")
        x.applyColorTransform()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) return
        updateColor()
    }

    override fun onInvalidate() {
        super.onInvalidate()
        updateColor()
    }

    override fun onSpriteCreated() {
    }

    override fun onSpriteRemoved() {
    }
}
