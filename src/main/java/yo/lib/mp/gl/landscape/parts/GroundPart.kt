/*
 * Tints a ground image by writing distance-based color transforms from the context into its four
 * vertices. Attaching and light or full context changes recompute them. The "snow" palette is
 * chosen when snow is enabled and the season is winter, and "ground" otherwise. The vertex pairs
 * depend on shape: shape 1 puts the width-distance color on vertices 0 and 1 and the
 * height-distance color on 2 and 3. Otherwise the pairs are 0 and 3, then 1 and 2.
 */
package yo.lib.mp.gl.landscape.parts

import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class GroundPart(name: String?, initialDealGroundHeight: Float, initialWidth: Float) : LandscapePart(name) {
    var snowEnabled: Boolean = false
    /**
     * A scene's setting of the ground's depth; nothing in the tree reads it yet.
     */
    var depth = Float.NaN
    private var shape = 1 // 1 | 2
    /**
     * height is the distance used for the second vertex pair.
     */
    private var height: Float
    private val colorTransform = ColorUtil.createColorTransform()

    init {
        // The initial width is both the part's distance and the distance for the first vertex
        // pair.
        setDistance(initialWidth)
        width = initialWidth
        height = initialDealGroundHeight
    }

    override fun doAttach() {
        // Nothing is tinted before a display object exists.
        if (dob == null) return
        updateVertices()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) return
        updateVertices()
    }

    override fun doDetach() {
    }

    private fun updateVertices() {
        val dob = this.dob
        // The image is either the display object itself or its child named "content" inside a
        // container.
        val image: TextureBitmap? = if (dob is TextureBitmap) dob else (dob as? DisplayObjectContainer)?.getChildByNameOrNull("content") as TextureBitmap?
        if (image == null) {
            severe("dob is not Image, dob=$dob")
            if (dob != null) severe("dob name=" + dob.name)
            return
        }
        val seasonId = context.momentEvent.getSeasonId()
        val groundId = if (snowEnabled && seasonId == "winter") "snow" else "ground"
        // The temp transform is shared, so each result must be written to the vertices before the
        // next findColorTransform overwrites it.
        run {
            context.findColorTransform(colorTransform, width, groundId)
            if (shape == 1) {
                image.writeColorTransform(0, colorTransform)
                image.writeColorTransform(1, colorTransform)
            } else {
                image.writeColorTransform(0, colorTransform)
                image.writeColorTransform(3, colorTransform)
            }
        }

        context.findColorTransform(colorTransform, height, groundId)
        if (shape == 1) {
            image.writeColorTransform(2, colorTransform)
            image.writeColorTransform(3, colorTransform)
        } else {
            image.writeColorTransform(1, colorTransform)
            image.writeColorTransform(2, colorTransform)
        }
    }
}
