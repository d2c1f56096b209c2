package yo.lib.mp.gl.landscape.sky.clouds.cumulus

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

/**
 * One cumulus cloud of a CloudField: its sprite, moving sideways at speed times the field's wind,
 * and the figure (FadingCloud) shown in its place for a while, if any.
 */
class Cloud(val sprite: TextureBitmap, private val speed: Float) : DisplayObjectContainer() {
    private var fadingCloud: FadingCloud? = null

    init {
        addChild(sprite)
    }

    fun getSpeed(): Float = speed

    fun getFadingCloud(): FadingCloud? = fadingCloud

    fun setFadingCloud(value: FadingCloud?) {
        fadingCloud = value
    }
}
