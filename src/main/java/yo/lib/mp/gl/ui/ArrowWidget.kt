package yo.lib.mp.gl.ui

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.TextureBitmap

/**
 * An arrow picture turned about its centre, as the wind and pressure lines show a direction.
 */
class ArrowWidget(val image: TextureBitmap) : DisplayObjectContainer() {
    constructor(texture: PointResolver) : this(TextureBitmap(texture))

    init {
        addChild(image)
    }

    /**
     * Turns the arrow to radians, clockwise from its drawn direction.
     */
    fun setAngle(radians: Float) {
        val cx = image.width / 2f
        val cy = image.height / 2f
        image.pivotX = cx
        image.pivotY = cy
        image.x = cx
        image.y = cy
        image.rotation = radians
    }
}
