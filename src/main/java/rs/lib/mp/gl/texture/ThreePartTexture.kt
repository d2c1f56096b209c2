package rs.lib.mp.gl.texture

import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.Rect2

/**
 * A texture region cut into a start of [startSize], an end of [endSize] and the middle between
 * them, along [orientation], "horizontal" or "vertical".
 */
class ThreePartTexture(val texture: PointResolver, val startSize: Float, val endSize: Float, val orientation: String = "horizontal") {
    private fun piece(from: Float, to: Float): PointResolver {
        val r = texture.rect
        val rect = if (orientation == "vertical") Rect2(r.x, r.y + from, r.width, to - from) else Rect2(r.x + from, r.y, to - from, r.height)
        return PointResolver(texture.texture, rect)
    }

    private val length = if (orientation == "vertical") texture.rect.height else texture.rect.width

    val startTexture = piece(0f, startSize)
    val middleTexture = piece(startSize, length - endSize)
    val endTexture = piece(length - endSize, length)
}
