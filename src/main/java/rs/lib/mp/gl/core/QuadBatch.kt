/*
 * Draws axis-aligned quads through one Mesh whose vertices each carry a 2-float position and a
 * 2-float uv. drawRect maps the full 0..1 texture onto the rectangle, and flush disposes the mesh.
 */
package rs.lib.mp.gl.core

import rs.lib.mp.pixi.Rect2

open class QuadBatch {
    private val buffer: Mesh = Mesh()
    private val vertexCount = 4

    init {
        this.buffer.attributes.add(Pair(2, GlUtils.floatType)) // position
        this.buffer.attributes.add(Pair(2, GlUtils.floatType)) // uv
    }

    fun flush() {
        this.buffer.dispose()
    }

    fun drawRect(x: Float, y: Float, width: Float, height: Float) {
        this.drawQuad(Rect2(x, y, width, height), Rect2(0f, 0f, 1f, 1f))
    }

    fun drawQuad(transform: Rect2, tex_transform: Rect2) {
        // Four vertices in the order (x, y), (right, y), (x, bottom), (right, bottom), each
        // followed by its matching texture corner.
        val data = floatArrayOf(
                transform.x, transform.y, tex_transform.x, tex_transform.y,
                transform.right, transform.y, tex_transform.right, tex_transform.y,
                transform.x, transform.bottom, tex_transform.x, tex_transform.bottom,
                transform.right, transform.bottom, tex_transform.right, tex_transform.bottom)

        this.buffer.draw(data, this.vertexCount)
    }
}
