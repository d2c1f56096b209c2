/*
 * Draws a rectangle of the set size with a gradient shader. doInit accepts only directions 3 and 4
 * and passes the direction to the shader as the DIRECTION define. It also builds two triangles
 * over four corner vertices. On each render the shader receives the model-view transform, a color
 * from the color transform plus the object's alpha, and the object's on-screen position and cover
 * height.
 */
package yo.lib.mp.gl.ui

import android.opengl.GLES20


import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.pixi.GlDisplayObject

class SmoothGradientCover : GlDisplayObject() {
    private var direction: Int = 4
    private var coverWidth: Int = 200
    private var coverHeight: Int = 200

    /**
     * Four corners of two floats each, matching the single two-float attribute added in doInit.
     */
    private val vertices = FloatArray(8)
    private val indices = ShortArray(6)
    private val mesh = Mesh()

    private fun loadShader() {
        shader = renderer.shaderManager.loadShader(renderer, "shaders/smooth_gradient_cover.glsl", setOf("DIRECTION $direction"))
    }

    private fun updateVertices() {
        var i = 0
        // Corners run (0,0), (w,0), (w,h), (0,h); the default 200 by 200 gives (200,0) for the
        // second.
        vertices[i++] = 0f
        vertices[i++] = 0f

        vertices[i++] = coverWidth.toFloat()
        vertices[i++] = 0f

        vertices[i++] = coverWidth.toFloat()
        vertices[i++] = coverHeight.toFloat()

        vertices[i++] = 0f
        vertices[i++] = coverHeight.toFloat()
    }

    override fun doDispose() {
        // The mesh is disposed only once GL setup has happened.
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        if (direction != 3 && direction != 4) error("Unexpected direction = $direction")

        loadShader()

        var i = 0
        // Triangles 0-1-2 and 0-2-3 together cover the rectangle.
        indices[i++] = 0
        indices[i++] = 1
        indices[i++] = 2

        indices[i++] = 0
        indices[i++] = 2
        indices[i++] = 3

        mesh.getAttributes().add(Pair(2, GLES20.GL_FLOAT))

        updateVertices()
    }

    override fun doRender(transform: FloatArray) {
        val shader = shader ?: throw IllegalStateException("Required value was null.")

        shader.bind()

        shader.setUniformMatrix("uMVMatrix", transform, 1)

        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)

        val colorTransform = requestColorTransform()
        val colors = FloatArray(4)
        // Entries 4 to 6 of the color transform supply the color, and the object's own alpha fills
        // the fourth slot.
        colors[0] = colorTransform[4]
        colors[1] = colorTransform[5]
        colors[2] = colorTransform[6]
        colors[3] = alpha

        shader.setUniform("uColor", colors, 1)

        val stage = stage ?: throw IllegalStateException("Required value was null.")

        val worldPosition = worldTransform

        val data = FloatArray(4)
        data[0] = worldPosition[2]
        // The y position is flipped against the stage height, so y 100 on a 1000-high stage
        // becomes 900.
        data[1] = stage.height - worldPosition[5]
        data[2] = coverHeight.toFloat()
        data[3] = 0f

        shader.setUniform("uData", data, 1)
        mesh.draw(vertices, indices, 4)
    }

    fun setSize(width: Int, height: Int) {
        if (this.coverWidth == width && this.coverHeight == height) return
        this.coverWidth = width
        this.coverHeight = height
        // The vertex array is passed to the mesh on every render, so the new size shows on the
        // next draw.
        updateVertices()
    }

    fun setDirection(value: Int) {
        // direction takes effect only when doInit checks it and loads the shader.
        direction = value
    }

    companion object {
    }
}
