/*
 * Draws a cloud sheet as four horizontal strips, each one quad carrying two sets of UVs, so two
 * scrolling copies of one texture can be combined in the shader. buildGeometry writes positions,
 * both UV sets and per-vertex cover-gradient colours during validation. doRender advances both
 * CloudUvLayer objects by the scaled app time, frozen while isPlay is false, and uploads their
 * offsets with the colour uniforms. A view size change rebuilds the geometry, while
 * colour-gradient changes only rewrite the vertex colours.
 */
package yo.lib.mp.gl.landscape.sky.clouds

import android.opengl.GLES20
import kotlin.math.floor
import rs.core.App
import rs.core.CoreConfig
import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.gradient.GradientUtil
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.MpTexture

class DoubleBitmapCloudSheet(private val texture: MpTexture) : CloudSheetBase() {
    /**
     * There are 4 tiles × 4 vertices × 11 floats: position (3), layer-0 UV (2), layer-1 UV (2) and
     * colour (4), in the attribute order registered in init.
     */
    private val vertices = FloatArray(4 * 4 * 11)
    private val indices = ShortArray(4 * 6)
    private val coverColor = floatArrayOf(0.5f, 0.5f, 0.5f, 0f)
    private val dataColor = floatArrayOf(0.8f, 0.8f, 0.8f, 0f)
    private val mesh: Mesh = Mesh()
    private var colorAlpha = 1f
    private val tempColor = Color2()
    private val layers = arrayOf(CloudUvLayer(), CloudUvLayer())
    private var ready = false
    private lateinit var vertexBuffer: FloatArray
    private lateinit var indexBuffer: ShortArray
    private var lastTime: Long = 0
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * The RGB is premultiplied by alpha, taking channels from bits 16–23, 8–15 and 0–7. For
     * example, 0xff8000 at alpha 0.5 gives 0.5, ≈0.251, 0 and 0.5, while null gives opaque black.
     */
    private fun writeColorToBuffer(value: Color2?, buffer: FloatArray, position: Int) {
        if (value == null) {
            buffer[position] = 0f
            buffer[position + 1] = 0f
            buffer[position + 2] = 0f
            buffer[position + 3] = 1f
        } else {
            val abgr = value.color
            val alpha = value.alpha
            buffer[position] = ((abgr shr 16) and 0xff) * alpha / 255f
            buffer[position + 1] = ((abgr shr 8) and 0xff) * alpha / 255f
            buffer[position + 2] = (abgr and 0xff) * alpha / 255f
            buffer[position + 3] = alpha
        }
    }

    private fun buildGeometry() {
        val w = viewWidth.toFloat()
        val h = viewHeight.toFloat()
        // UV steps are in texture repeats. For a 1080×1920 portrait view and a 512×512 texture, dx
        // = 2.109 across and dy = 0.9375 per strip; in landscape, u advances per strip instead, so
        // the texture lies rotated.
        val bh = h / TILE_ROW_COUNT
        val dx0 = w / texture.width
        val dy0 = h / texture.height / TILE_ROW_COUNT
        val dx = if (w >= h) h / texture.width / TILE_ROW_COUNT else dx0
        val dy = if (w >= h) w / texture.height else dy0
        val vertices = vertices
        val indices = indices
        var vy = 0f
        var vi = 0
        var ii = 0
        val tp1 = Point2(0f, 0f)
        val tp2 = Point2(0f, 0f)
        val tp3 = Point2(0f, 0f)
        val tp4 = Point2(0f, 0f)
        GradientUtil.getColorAt(getCoverGradientList(), 0f, tempColor)
        var tx = 0f
        var ty = 0f
        repeat(TILE_ROW_COUNT) {
            if (w < h) {
                tp1.data[0] = tx
                tp1.data[1] = ty
                tp2.data[0] = tx + dx
                tp2.data[1] = ty
                ty += dy
                tp3.data[0] = tx + dx
                tp3.data[1] = ty
                tp4.data[0] = tx
                tp4.data[1] = ty
            } else {
                tp1.data[0] = tx
                tp1.data[1] = dy
                tp2.data[0] = tx
                tp2.data[1] = ty
                tx += dx
                tp3.data[0] = tx
                tp3.data[1] = ty
                tp4.data[0] = tx
                tp4.data[1] = dy
            }

            // the second layer's texture coordinates go to the tiles in reverse order
            val ti = (TILE_ROW_COUNT - 1 - it) * FLOATS_PER_TILE

            vertices[vi] = 0f
            // Flooring snaps strip edges to whole pixels, and adjacent strips compute the same
            // floored edge, so they meet without gaps.
            vertices[vi + 1] = floor(vy).toFloat()
            vertices[vi + 2] = 1f

            vertices[vi + 3] = tp1.data[0]
            vertices[vi + 4] = tp1.data[1]
            vertices[ti + 5] = tp3.data[0]
            vertices[ti + 6] = tp3.data[1]

            writeColorToBuffer(tempColor, vertices, vi + 7)

            vertices[vi + 11] = w
            vertices[vi + 12] = floor(vy).toFloat()
            vertices[vi + 13] = 1f

            vertices[vi + 14] = tp2.data[0]
            vertices[vi + 15] = tp2.data[1]
            vertices[ti + 16] = tp4.data[0]
            vertices[ti + 17] = tp4.data[1]

            writeColorToBuffer(tempColor, vertices, vi + 18)

            vy += bh

            // Gradient positions of the strip bottoms are 63, 127, 191 and 255. tempColor is left
            // holding this colour, which becomes the next strip's top colour at the start of the
            // next iteration.
            val y1 = floor((it + 1) * 255f / TILE_ROW_COUNT).toFloat()
            GradientUtil.getColorAt(getCoverGradientList(), y1, tempColor)

            vertices[vi + 22] = w
            vertices[vi + 23] = floor(vy).toFloat()
            vertices[vi + 24] = 1f

            vertices[vi + 25] = tp3.data[0]
            vertices[vi + 26] = tp3.data[1]
            vertices[ti + 27] = tp1.data[0]
            vertices[ti + 28] = tp1.data[1]

            writeColorToBuffer(tempColor, vertices, vi + 29)

            vertices[vi + 33] = 0f
            vertices[vi + 34] = floor(vy).toFloat()
            vertices[vi + 35] = 1f

            vertices[vi + 36] = tp4.data[0]
            vertices[vi + 37] = tp4.data[1]
            vertices[ti + 38] = tp2.data[0]
            vertices[ti + 39] = tp2.data[1]

            writeColorToBuffer(tempColor, vertices, vi + 40)

            vi += FLOATS_PER_TILE

            // The two triangles 0-1-2 and 2-3-0 cover the quad, offset by four vertices per tile.
            indices[ii++] = (it * 4 + 0).toShort()
            indices[ii++] = (it * 4 + 1).toShort()
            indices[ii++] = (it * 4 + 2).toShort()
            indices[ii++] = (it * 4 + 2).toShort()
            indices[ii++] = (it * 4 + 3).toShort()
            indices[ii++] = (it * 4 + 0).toShort()
        }

        this.indexBuffer = indices
        this.vertexBuffer = vertices
        // doRender draws nothing until this is set.
        this.ready = true
    }

    /**
     * Rewrites only the colour slots, using the same offsets and gradient positions as
     * buildGeometry, while positions and UVs stay as they are.
     */
    private fun updateColors() {
        GradientUtil.getColorAt(getCoverGradientList(), 0f, tempColor)
        var ti = 0
        repeat(TILE_ROW_COUNT) {
            writeColorToBuffer(tempColor, vertices, ti + 7)
            writeColorToBuffer(tempColor, vertices, ti + 18)
            val y = floor((it + 1) * 255f / TILE_ROW_COUNT).toFloat()
            GradientUtil.getColorAt(getCoverGradientList(), y, tempColor)
            writeColorToBuffer(tempColor, vertices, ti + 29)
            writeColorToBuffer(tempColor, vertices, ti + 40)
            ti += FLOATS_PER_TILE
        }
    }

    override fun doDispose() {
        // The mesh is released only if GL resources were created for it.
        if (isGlInitialized) mesh.dispose()
        isEnabled = false
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.loadShader(renderer, "shaders/double_bitmap_cloud_sheet.glsl", setOf("COVER"))
        // Geometry is built only through validation, so the first build is requested here.
        requestValidate()
    }

    override fun doRender(parentMatrix: FloatArray) {
        // The quad is drawn only when the geometry exists and the texture has been uploaded.
        if (!ready || !texture.isGlCreated) return

        texture.bindToUnit(0)
        var passedMs = ((App.getTime().toDouble() / CoreConfig.timeScale).toLong())
        // While paused, the last time value is reused so the clouds hold still. If play never
        // started, lastTime is 0 and both layers show their phase at time 0.
        if (!isPlay) {
            passedMs = lastTime
        }
        lastTime = passedMs
        layers[0].advance(passedMs)
        layers[1].advance(passedMs)

        val shader = shader ?: throw IllegalStateException("Required value was null.")
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", parentMatrix, 1)
        val t0 = layers[0].getOffsets()
        shader.setUniform("uLayer0", floatArrayOf(t0[0], t0[1], t0[2], t0[3]), 1)
        val t1 = layers[1].getOffsets()
        shader.setUniform("uLayer1", floatArrayOf(t1[0], t1[1], t1[2], t1[3]), 1)
        // uData carries the data colour minus the cover colour, with only the alpha difference
        // scaled by colorAlpha; the cover colour goes separately as uBackground.
        shader.setUniform("uData", floatArrayOf(
                dataColor[0] - coverColor[0],
                dataColor[1] - coverColor[1],
                dataColor[2] - coverColor[2],
                (dataColor[3] - coverColor[3]) * colorAlpha
        ), 1)
        shader.setUniform("uBackground", coverColor, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        mesh.draw(vertexBuffer, indexBuffer, 4)
    }

    override fun doValidate() {
        // While disabled or hidden, nothing runs and the valid flag stays false until a later
        // request.
        if (!isEnabled || !isVisible) return
        // The geometry is rebuilt on every validation, and its colours come from the current
        // gradient. updateColors then runs only if the colours were invalidated.
        buildGeometry()
        if (isValid()) return
        setValid(true)
        updateColors()
    }

    override fun setCoverColorAlpha(argb: Int, alpha: Float) {
        ColorUtil.fillRgba(coverColor, argb, alpha)
    }

    override fun setColorAlpha(argb: Int, alpha: Float) {
        // The data RGB is stored opaque; its alpha is kept apart and applied only in uData's
        // alpha.
        ColorUtil.fillRgba(dataColor, argb, 1f)
        this.colorAlpha = alpha
    }

    override fun setLayerOffset(layerIndex: Int, speedX: Float, speedY: Float) {
        layers[layerIndex].setSpeed(speedX, speedY)
    }

    override fun setViewSize(width: Int, height: Int) {
        if (this.viewWidth == width && this.viewHeight == height) return
        this.viewWidth = width
        this.viewHeight = height
        // Both layers rebase their phase for the new orientation before the geometry is rebuilt.
        layers[0].setViewportSize(width, height)
        layers[1].setViewportSize(width, height)
        requestValidate()
    }

    companion object {
        private const val TILE_ROW_COUNT = 4
        /**
         * 11 floats per vertex times 4 vertices gives 44 floats per tile.
         */
        private const val FLOATS_PER_TILE = 11 * 4
    }

    init {
        val mesh = mesh
        mesh.getAttributes().add(Pair(3, GlUtils.floatType))
        mesh.getAttributes().add(Pair(2, GlUtils.floatType))
        mesh.getAttributes().add(Pair(2, GlUtils.floatType))
        mesh.getAttributes().add(Pair(4, GlUtils.floatType))
        val textureWidth = texture.width
        val textureHeight = texture.height
        // Texture sizes must be set before setLayerOffset, because setSpeed's updateOffsets
        // returns early without a texture size.
        layers[0].setTextureSize(textureWidth, textureHeight)
        layers[1].setTextureSize(textureWidth, textureHeight)

        setLayerOffset(0, 7.5f, 0.8870979f)
        // Layer 1 scrolls the opposite way to layer 0, faster along x and with twice layer 0's y
        // speed, negated.
        setLayerOffset(1, -45f, -1.7741958f)
    }

}
