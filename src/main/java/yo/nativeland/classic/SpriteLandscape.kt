/*
 * Tints the part's bitmap to match the landscape context, recomputing the color transform on
 * attach and whenever the context reports a full or a light change.
 */
package yo.nativeland.classic

import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class SpriteLandscape(id: String) : LandscapePart(id) {

    companion object {

    }

    private fun updateAll() {
        this.updateSprite()
    }

    private fun updateSprite() {
        // The part's display object must be a Sprite, or this cast throws.
        val sprite = requireDob() as TextureBitmap
        // The transform is filled in place, so applyColorTransform must follow for the change to
        // show.
        context.findColorTransform(sprite.requestColorTransform(), 500f, GroundType.getGroundType(context))
        sprite.applyColorTransform()
    }

    override fun doPlay(suspended: Boolean) {
    }

    override fun doAttach() {
        this.updateAll()
    }

    override fun doContextChange(delta: ContextDelta) {
        if(delta.allChanged) {
            this.updateAll()
        } else if(delta.lightChanged) {
            this.updateSprite()
        }
    }
}
