package rs.lib.mp.gl.texture

import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.Rect2

/**
 * A texture region cut into nine by [sliceRect], the center piece in the region's own coordinates:
 * its x and y are the left and top border, the borders right and below it take the rest.
 */
class NineSliceTexture(val texture: PointResolver, val sliceRect: Rect2) {
    private fun piece(col: Int, row: Int): PointResolver {
        val r = texture.rect
        val xs = floatArrayOf(0f, sliceRect.x, sliceRect.right, r.width)
        val ys = floatArrayOf(0f, sliceRect.y, sliceRect.bottom, r.height)
        return PointResolver(texture.texture, Rect2(r.x + xs[col], r.y + ys[row], xs[col + 1] - xs[col], ys[row + 1] - ys[row]))
    }

    val topLeft = piece(0, 0)
    val topCenter = piece(1, 0)
    val topRight = piece(2, 0)
    val middleLeft = piece(0, 1)
    val middleCenter = piece(1, 1)
    val middleRight = piece(2, 1)
    val bottomLeft = piece(0, 2)
    val bottomCenter = piece(1, 2)
    val bottomRight = piece(2, 2)
}
