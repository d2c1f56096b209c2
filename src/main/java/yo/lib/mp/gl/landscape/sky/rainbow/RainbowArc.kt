/*
 * Builds and draws a textured band shaped as a circular arc. The vertex array holds one pair of
 * vertices per sampled angle, inner radius then outer, each with x, y, a 0 or 1 coordinate across
 * the band and a fade value. Any setter that changes the angles, radius or width rebuilds it.
 * doInit must run before doRender, because it loads the shader that rendering needs, and each
 * frame draws the same mesh twice: first multiplied into what lies beneath, then added on top.
 */
package yo.lib.mp.gl.landscape.sky.rainbow

import android.opengl.GLES20
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpTexture

class RainbowArc(private val texture: MpTexture) : GlDisplayObject() {
    private var startAngle = -PI.toFloat()
    private var endAngle = 0.0f
    private var radius: kotlin.Float = 300.0f
    private var width: kotlin.Float = 150f
    // 10 degrees
    private var fadeAngle = 0.17453294f
    /**
     * Each vertex is four floats, matching the layout written in rebuildVertices.
     */
    private val mesh = Mesh().apply {
        attributes.add(Pair(4, GlUtils.floatType))
    }
    private lateinit var vertices: FloatArray

    private fun loadShader() {
        shader = renderer.shaderManager.loadShader(renderer, "shaders/rainbow.glsl", emptySet())
    }

    private fun rebuildVertices() {
        val r0 = this.radius - width * 0.5f
        val r1 = this.radius + width * 0.5f
        // 5 degrees per segment
        val step = 0.08726647f
        // Rounds the span up to whole steps. A span of 0.5 rad gives 5.73, so 6 steps. end below
        // start makes the size negative, and below -1 the array allocation throws.
        val size = ((endAngle - startAngle) / step).let {
            val i = floor(it)
            (i + (if (i == it) 0f else 1f)).toInt()
        }
        // There is one sample per step plus the closing one, each with two vertices of four
        // floats, so 6 steps give 7 samples and 56 floats.
        vertices = FloatArray((size + 1) * 8)
        var angle = startAngle
        var index = 0
        for (i in 0..size) {
            val cos = cos(angle)
            val sin = sin(angle)
            // Fades the arc in and out near both ends
            val fade = if (fadeAngle == 0f) {
                1.0f
            } else {
                // Alpha rises linearly over the first fadeAngle and falls over the last, so 5
                // degrees in with a 10-degree fade gives 0.5. On a span shorter than two fade
                // angles, min keeps the lower ramp.
                val deltaStart = angle - startAngle
                val deltaEnd = endAngle - angle
                var alpha = 1f
                if (deltaStart <= fadeAngle) {
                    alpha = deltaStart / fadeAngle
                }
                min(alpha, if (deltaEnd <= fadeAngle) deltaEnd / fadeAngle else 1f)
            }

            vertices[index++] = cos * r0
            vertices[index++] = sin * r0
            vertices[index++] = 0f
            vertices[index++] = fade

            vertices[index++] = cos * r1
            vertices[index++] = sin * r1
            vertices[index++] = 1.0f
            vertices[index++] = fade

            // Clamping puts the last sample exactly on endAngle when the span is not a whole
            // number of steps.
            angle = min(angle + step, endAngle)
        }
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        rebuildVertices()
    }

    override fun doRender(transform: FloatArray) {
        if (!texture.isGlCreated) {
            return
        }
        texture.bindToUnit(0)
        val shader = this.shader ?: throw IllegalStateException("Required value was null.")
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        shader.setUniform("uColor", floatArrayOf(1f, 1f, 1f, 0.4f * alpha), 1)
        // The result is destination times source, so this pass scales what is already drawn by the
        // shader output.
        GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO)
        mesh.draw(vertices, vertices.size / 4)
        shader.setUniform("uColor", floatArrayOf(0f, 0f, 0f, 0.5f * alpha), 1)
        // An additive pass over the first one.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
        mesh.draw(vertices, vertices.size / 4)
    }

    @Suppress("unused")
    companion object {
    }

    fun setAngles(start: kotlin.Float, end: kotlin.Float) {
        // Unchanged values skip the rebuild, here and in the other setters.
        if (this.startAngle == start && this.endAngle == end) return
        this.startAngle = start
        this.endAngle = end
        rebuildVertices()
    }

    fun setRadius(radius: kotlin.Float) {
        if (this.radius == radius) return
        this.radius = radius
        rebuildVertices()
    }

    fun setWidth(width: kotlin.Float) {
        if (this.width == width) return
        this.width = width
        rebuildVertices()
    }
}
