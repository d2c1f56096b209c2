/*
 * Draws a solid circle or a ring as one quad whose four corners sit at plus or minus radius in
 * local space. The color, the screen-space center, the scaled radius and the scaled ring width all
 * reach the circle shader as one uniform array. Setting radius or innerRadius recomputes the ring
 * width. The corner vertices are rebuilt only once GL is initialized, and doInit builds them the
 * first time.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.math.MathUtil

class CircleShape: GlDisplayObject() {

    companion object

    /**
     * Before GL init only the value is stored; doInit later builds the corners from it, so setting
     * radius early is fine.
     */
    var radius = 0f
        set(value) {
            if (field == value) return
            field = value
            updateRingWidth()
            if (isGlInitialized) updateCorners()
        }

    private var ringWidth = 0f

    private val corners = ShortArray(8)
    private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
    private val mesh = Mesh()
    /**
     * NaN means a solid disc, with ringWidth 0. For example, radius 10 and innerRadius 7 give
     * ringWidth 3.
     */
    var innerRadius: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            updateRingWidth()
        }

    init {
        color = 0xffffff
        mesh.attributes.add(Pair(2, GlUtils.halfFloatType))
    }

    private fun updateRingWidth() {
        this.ringWidth = if (!innerRadius.isNaN()) this.radius - this.innerRadius else 0f
    }

    /**
     * Corners are x,y pairs in the order (-r,-r), (r,-r), (r,r), (-r,r), converted by
     * MathUtil.toShort to match the single half-float attribute; the indices 0,1,2 and 0,2,3 split
     * this square into two triangles.
     */
    private fun updateCorners() {
        val radius = this.radius
        val neg = MathUtil.toShort(-radius)
        val pos = MathUtil.toShort(radius)
        corners[0] = neg
        corners[1] = neg
        corners[2] = pos
        corners[3] = neg
        corners[4] = pos
        corners[5] = pos
        corners[6] = neg
        corners[7] = pos
        mesh.setVertices(corners)
    }

    public override fun doDispose() {
        if (isGlInitialized) mesh.dispose()
        super.doDispose()
    }

    public override fun doInit() {
        shader = renderer.glState.createShader(renderer, "shaders/circle.glsl")
        updateCorners()
        mesh.setIndices(indices)
    }

    public override fun doRender(transform: FloatArray) {
        val stage = requireStage()
        val shader = this.requireShader()
        shader.bind()
        shader.setUniformMatrix(0, transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        // The source factor is GL_ONE because the color values sent below are already multiplied
        // by worldAlpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val colorTransform = this.requestColorTransform()
        val worldTransform = worldTransform
        // Entries 2 and 5 of the 3x3 world transform are the translation. Y is measured from the
        // stage bottom, so a stage height of 800 and ty of 100 give y 700.
        val x = worldTransform[2]
        val y = stage.height.toFloat() - worldTransform[5]
        // Only the x scale is read, so radius and ring width both scale by it even when the y
        // scale differs.
        val scaleX = worldTransform[0]

        shader.setUniformArray(2,
            floatArrayOf(
                colorTransform[4] * this.worldAlpha,
                colorTransform[5] * this.worldAlpha,
                colorTransform[6] * this.worldAlpha,
                this.worldAlpha,
                x,
                y,
                radius * scaleX,
                ringWidth * scaleX
            ), 2)
        mesh.draw(null as ShortArray?, null, 4)
    }
}
