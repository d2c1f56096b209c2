/*
 * Shows a target display object inside a clipped box with a gradient background quad. A private
 * render node, flipped vertically at half scale, draws the target through the stage renderer using
 * the node's own world transform and clip rect. setOffset moves that node vertically, and
 * onValidate sizes the background to the box.
 */
package rs.lib.pixi

import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.Quad

class CursorOverlay : LayoutBox() {
    private val renderNode : CursorRenderer
    private val background : Quad
    private var target     : DisplayObject? = null
    private var offset     : Float = 0.0f

    fun setOffset (value: Float) {
        if (offset == value) return

        offset = value
        // Because scaleY is -0.5, the node moves by half the offset in the same direction: an
        // offset of 10 gives y = -10 * -0.5 = 5.
        renderNode.y = -value*renderNode.scaleY
    }

    fun setTarget(target: DisplayObject?) {
        this.target = target

    }

    override fun onValidate() {
        background.width = width
        background.height = height
    }

    init {
        clipEnabled = true
        renderNode = CursorRenderer()
        renderNode.scaleY = -0.5f
        addChild(renderNode)
        background = Quad()
        addChild(background)
        background.setColorTransform(null)
        background.setVertexColorAlpha(0, 0, 0.4f)
        background.setVertexColorAlpha(1, 0, 0.4f)
        background.setVertexColorAlpha(2, 0, 1.0f)
        background.setVertexColorAlpha(3, 0, 1.0f)
    }


    private inner class CursorRenderer : GlDisplayObject() {
        override fun doRender(transform: FloatArray) {
            val renderer = requireStage().renderer
            renderer.transform = worldTransform
            renderer.viewport = worldClipRect
            target?.let { renderer.drawObject(it) }
            // Both are set back to null after the draw so that later drawing does not pick up this
            // node's transform and clip.
            renderer.transform = null
            renderer.viewport = null

        }

        override fun doInit() {
        }
    }

    companion object
}
