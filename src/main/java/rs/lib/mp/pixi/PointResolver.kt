package rs.lib.mp.pixi

import rs.lib.mp.math.Point2

/** A region of a texture, in texture pixels. */
class PointResolver(val texture: MpTexture, val rect: Rect2) {

    val x: Float get() = rect.x
    val y: Float get() = rect.y
    val width: Float get() = rect.width
    val height: Float get() = rect.height

    /** The texture coordinate (0..1 over the whole texture) of [p], given 0..1 over this region. */
    fun resolve(p: Point2): Point2 =
        Point2((rect.x + p.x * rect.width) / texture.width, (rect.y + p.y * rect.height) / texture.height)
}
