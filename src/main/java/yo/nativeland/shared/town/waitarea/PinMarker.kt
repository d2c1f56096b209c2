/*
 * Landscape part drawn as a single flat colored quad, sized from pinWidth and pinHeight times the
 * view's pixel scale.
 */
package yo.nativeland.shared.town.waitarea

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapePart

class PinMarker(path: String) : LandscapePart(path) {
    private var pinWidth = 20f
    private var pinHeight = 8f

    private var pinColor = 0x328fe1

    override fun getContent(): DisplayObject {
        val scale = view.pixelScale
        val pin = Quad()
        pin.name = "pin"
        pin.color = this.pinColor
        pin.setSize(this.pinWidth * scale, (this.pinHeight) * scale)
        pin.pivotX = 0f
        // The pivot sits at the bottom-left corner, so the part's position marks the quad's lower
        // left edge.
        pin.pivotY = pin.getHeight()
        return pin
    }

    fun setPinWidth(pinWidth: Float) {
        this.pinWidth = pinWidth
    }
}
