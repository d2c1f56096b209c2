/*
 * Renders the static star field as one indexed quad mesh drawn by a blinking shader. Validation
 * appends random quads only for rows beyond offset, so growing the height adds stars without
 * moving existing ones, while a column change clears everything through clearGeometry. Geometry is
 * built only while enabled and visible, and each frame doRender passes the current time and alpha
 * to the shader.
 */
package yo.lib.mp.gl.landscape.sky.star

import android.opengl.GLES20
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.random.Random
import rs.core.App
import rs.core.CoreConfig
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.pixi.MpTexture

class StarSheet(texture: MpTexture) : AbstractStarSheet(texture) {
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private val vertexBuffer = Mesh()
    private var hasGeometry = false
    private var sizeScale: Float = 1.0f
    private var visibleFlag = false
    init {
        // Quad side in sheet units follows screen density, 1 at 560 dpi.
        sizeScale = DeviceInfo.getDensityDpi() / 560f
        val glUtils = GlUtils

        // The layout matches the seven floats per vertex written in buildGeometry: position,
        // texture corner, phase start, speed, alpha.
        vertexBuffer.getAttributes().add(Pair(2, glUtils.floatType))
        vertexBuffer.getAttributes().add(Pair(2, glUtils.floatType))
        vertexBuffer.getAttributes().add(Pair(1, glUtils.floatType))
        vertexBuffer.getAttributes().add(Pair(1, glUtils.floatType))
        vertexBuffer.getAttributes().add(Pair(1, glUtils.floatType))
        visibleFlag = super.isVisible
    }

    private fun loadShader() {
        shader = renderer.shaderManager.loadShader(renderer, "shaders/star_sheet.glsl", emptySet())
    }

    private fun buildGeometry() {
        if(columns == 0) return
        // Only rows not yet filled get stars.
        val rows = rows - offset
        val total = columns * rows
        if(total <= 0) return
        // Quad count keeps covered area near 0.2 percent of the new cells; e.g. 1000 columns by
        // 500 new rows at scale 1 gives area 1000, so 1000 quads at 560 dpi, or 4000 at 280 dpi
        // where quadArea is 0.25.
        val area = total * 0.002 * starScale
        val quadArea = sizeScale * sizeScale

        val quadCount = ceil(area / quadArea).toInt()
        if(quadCount == 0) return

        val newVertices = FloatArray(quadCount * 28)
        var i = 0
        for(k in 0 until quadCount) {
            val x = floor(Random.nextFloat() * columns).toFloat()
            // New rows run upward in negative y from -offset, matching StarSky placing the sheet
            // at the bottom of its area.
            val y =  -offset.toFloat() - floor(Random.nextFloat() * rows).toFloat()
            val r = Random.nextFloat()
            val r2 = Random.nextFloat()
            // Speed falls between 15000 and 30000 and start is a phase within it; the same r2
            // makes the top 5 percent of phases fully opaque and gives the rest 0.3 to 1.
            val speed = (1000f * (r * 15f + 15f)).toInt().toFloat()
            val start = r2 * speed
            val size = 0.5f + Random.nextFloat() * 0.99f
            val alpha = r2.let {
                if(it < 0.95f) {
                    Random.nextFloat() * 0.7f + 0.3f
                } else 1f
            }

            newVertices[i++] = x
            newVertices[i++] = y
            newVertices[i++] = 0f
            newVertices[i++] = 0f
            newVertices[i++] = start
            newVertices[i++] = speed
            newVertices[i++] = alpha
            newVertices[i++] = x + size
            newVertices[i++] = y
            newVertices[i++] = 1f
            newVertices[i++] = 0f
            newVertices[i++] = start
            newVertices[i++] = speed
            newVertices[i++] = alpha
            newVertices[i++] = x
            newVertices[i++] = y + size
            newVertices[i++] = 0f
            newVertices[i++] = 1f
            newVertices[i++] = start
            newVertices[i++] = speed
            newVertices[i++] = alpha
            newVertices[i++] = x + size
            newVertices[i++] = y + size
            newVertices[i++] = 1f
            newVertices[i++] = 1f
            newVertices[i++] = start
            newVertices[i++] = speed
            newVertices[i++] = alpha
        }
        val newIndices = ShortArray(quadCount * 6)
        // Numbering continues after the vertices already stored, with two triangles per quad,
        // (0,1,2) and (1,3,2).
        var vertexIndex = vertices?.let { (it.size / 7).toShort().toInt() } ?: 0
        i = 0
        for (k in 0 until quadCount) {
            newIndices[i] = vertexIndex.toShort()
            newIndices[i+1] = (vertexIndex+1).toShort()
            newIndices[i+2] = (vertexIndex+2).toShort()
            newIndices[i+3] = (vertexIndex+1).toShort()
            newIndices[i+4] = (vertexIndex+3).toShort()
            newIndices[i+5] = (vertexIndex+2).toShort()
            i+=6
            vertexIndex+=4
            vertexIndex = vertexIndex.toShort().toInt()
        }

        vertices = vertices?.let { it + newVertices } ?: newVertices
        indices = indices?.let { it + newIndices } ?: newIndices
        // Marks these rows filled so the next validation builds only rows added later.
        offset += rows
        hasGeometry = true
    }

    override fun doDispose() {
        if (isGlInitialized) {
            vertexBuffer.dispose()
        }
        validator.cancel()
        validator.reset()
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        val vertices = vertices ?: return
        val indices = indices ?: error("Required value was null.")

        if (!texture.isGlCreated) return
        texture.bindToUnit(0)
        val shader = shader ?: error("Required value was null.")
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val time = App.currentTimeMs().toDouble()
        // Scaled time wraps every 3 600 000 units, keeping it small enough for the integer
        // uniform.
        val timeParam = (time / CoreConfig.timeDivider).toLong() % 3600000L
        shader.setUniformInt("uTime", timeParam.toInt())
        shader.setUniformInt("uBlinkPeriod", 1000)
        shader.setUniform1f("uAlpha", alpha)
        vertexBuffer.draw(vertices, indices, 4)
    }

    override var isVisible: Boolean
        get() = visibleFlag
        set(visible) {
            super.isVisible = visible
            // The flag is always forwarded to super, but only a real change schedules validation,
            // which builds rows left pending while hidden.
            if(visibleFlag == visible) return
            visibleFlag = visible
            invalidate()
        }

    override fun clearGeometry() {
        vertices  = null
        indices = null
    }

    override fun doValidate() {
        // Skipping leaves offset unchanged, so the rows stay pending for a later validation.
        if(!isEnabled || !isVisible) return
        buildGeometry()
    }

    companion object {

    }
}
