/*
 * Draws a landscape photo as one textured quad on the GL stage. It can also mix in a depth
 * texture, which adds fog-based air color, and a mask texture, which enables parallax. Vertex
 * positions and colors are cached in arrays and rebuilt lazily in doRender whenever the dirty flag
 * is set by a setter, an alpha or color change, or a landscape change event. The shader variant
 * depends on whether parallax and depth are present, and it is rebuilt if parallax switches on or
 * off after init.
 */
package yo.lib.mp.gl.landscape.photo

import android.opengl.GLES20
import kotlin.math.max
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpTexture
import yo.lib.mp.gl.landscape.context.FogController
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.DepthInfo

class PhotoSprite (
    private val landscapeContext: LandscapeContext,
    private val depthInfo: DepthInfo?,
    texture: MpTexture,
    private val depthTexture: MpTexture?,
    private val maskTexture: MpTexture?
) : GlDisplayObject() {

    private val texture: MpTexture = texture

    /**
     * Sent to the shader as a uniform, and only while parallax is active.
     */
    private var focus: Float = 0F

    /**
     * Fog density, clamped from below by FogController.BASE_DENSITY. It is refreshed in
     * updateVertices and passed to the shader only when a depth texture exists.
     */
    private var visibilityK = 0F
    private var hasParallax = false

    /**
     * Starts true so that the first doRender fills the vertex arrays.
     */
    private var dirty = true
    private val airColor = FloatArray(3)
    private val offset = Point2()
    private val parallaxOffset = Point2()
    /**
     * Holds four corners of eight floats each: x, y, u, v, then r, g, b, a.
     */
    private val vertices = FloatArray(8 * 4)
    private val indices = ShortArray(6)
    private val mesh = Mesh()

    init {
        // Vertex layout: position (2), uv (2), color (4)
        mesh.attributes.add(Pair(2, GlUtils.floatType))
        mesh.attributes.add(Pair(2, GlUtils.floatType))
        mesh.attributes.add(Pair(4, GlUtils.floatType))
    }

    /**
     * Any landscape context change marks the sprite dirty, so the next frame re-reads fog density
     * and color. The listener is registered only while the sprite is on stage.
     */
    private val listener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        fun onDelta(value: DeltaEvent) {
            invalidate()
        }

        override fun onEvent(event: Any?) {
            onDelta(event as DeltaEvent)
        }
    }

    /**
     * Releases the current shader and loads photo_sprite.glsl with defines for parallax and depth,
     * so the shader matches the textures bound in doRender. It needs the renderer, so it runs from
     * doInit onward.
     */
    private fun rebuildShader() {
        invalidate()
        shader?.let { renderer.shaderManager.releaseShader(it, false) }
        val shaderDefs = HashSet<String>()
        shaderDefs.add("PRECISION_ADJUSTMENT_K 1000.0")
        if (hasParallax) {
            shaderDefs.add("PARALLAX")
        }
        if (depthTexture != null) {
            shaderDefs.add("WITH_DEPTH")
        }
        shader = renderer.shaderManager.loadShader(renderer, "shaders/photo_sprite.glsl", shaderDefs)
    }

    private fun invalidate() {
        dirty = true
    }

    private fun updateVertices() {
        dirty = false
        val alpha = worldAlpha
        var i = 0
        for (j in 0..3) {
            var x: Float
            var u: Float
            var z: Float
            var v: Float
            // Corners run top-left, top-right, bottom-right, bottom-left, and u always equals x
            // divided by width. For example, width 100 and parallax x 10 give left x -10 with u
            // -0.1, and right x 120 with u 1.2.
            if (j == 0 || j == 3) {
                x = -parallaxOffset.values[0]
                u = x / texture.width
            } else {
                x = texture.width + 2 * parallaxOffset.values[0]
                u = 1f + 2 * parallaxOffset.values[0] / texture.width
            }
            if (j == 0 || j == 1) {
                z = -parallaxOffset.values[1]
                v = z / texture.height
            } else {
                z = texture.height + 2 * parallaxOffset.values[1]
                v = 1f + 2 * parallaxOffset.values[1] / texture.height
            }
            vertices[i] = x
            vertices[i + 1] = z
            vertices[i + 2] = u
            vertices[i + 3] = v
            // Color is written only when a composite transform exists; otherwise the earlier
            // values, initially zeros, remain. World alpha is multiplied in here, which is why
            // alpha changes set dirty.
            compositeColorTransform?.let { t ->
                vertices[i + 4] = t[0]
                vertices[i + 5] = t[1]
                vertices[i + 6] = t[2]
                vertices[i + 7] = t[3] * alpha
            }
            i += 8
        }
        // Two triangles, 0-1-2 and 0-2-3, cover the quad.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        visibilityK = max(FogController.BASE_DENSITY, landscapeContext.fog.density)
        ColorUtil.toRgb(airColor, landscapeContext.fog.fogColor)
    }

    override fun doInit() {
        rebuildShader()
    }

    override fun doRender(transform: FloatArray) {
        if (!isVisible) return

        // A texture without a GL object is logged and the frame is skipped instead of drawn.
        if (!texture.isGlCreated) {
            severe("PhotoSprite, texture bind error")
            return
        } else {
            texture.bindToUnit(0)
            depthTexture?.bindToUnit(1)
            if (hasParallax) {
                // hasParallax can be true only when a mask exists, so this check holds.
                checkNotNull(maskTexture).bindToUnit(2)
            }
        }

        if (dirty) {
            updateVertices()
        }

        val shader = checkNotNull(shader)

        shader.bind()

        depthTexture?.let {
            // A depth texture requires depthInfo. Distances are divided by 1000, the same value as
            // the PRECISION_ADJUSTMENT_K define.
            val depthInfo = checkNotNull(depthInfo)
            val horizonMeters = depthInfo.horizonMeters
            shader.setUniform1f("nearMeters", depthInfo.nearMeters / 1000f)
            shader.setUniform1f("farMeters", depthInfo.farMeters / 1000f)
            shader.setUniform1f("horizonStartDepth", depthInfo.horizonStartDepth)
            shader.setUniform1f("horizonMeters", horizonMeters / 1000f)
            shader.setUniform1f("visibilityK", visibilityK)
            shader.setUniform("airColor", floatArrayOf(airColor[0], airColor[1], airColor[2]), 1)
        }

        if (hasParallax) {
            // The offset is normalized to texture size, so 50 px on a 1000 px wide texture gives
            // 0.05. It is sent every frame, which is why setOffset does not set dirty.
            shader.setUniform("offset", floatArrayOf(offset.values[0] / texture.width, offset.values[1] / texture.height), 1)
            shader.setUniform1f("focus", focus)
        }

        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        mesh.draw(vertices, indices, 4, indices.size)

        GlUtils.checkGlError("after PhotoSprite.doRender()")
    }

    override fun doStageAdded() {
        invalidate()
        landscapeContext.changeEvent.add(listener)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.changeEvent.remove(listener)
        super.doStageRemoved()
    }

    /**
     * Falls back to the texture rectangle, with its edges excluded.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (super@PhotoSprite.hitTest(x, y)) return true
        val w = texture.width
        val h = texture.height
        if (x > 0 && x < w) {
            if (y > 0 && y < h) {
                return true
            }
        }
        return false
    }

    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        dirty = true
    }

    fun setFocus(value: Float) {
        // NaN is rejected because NaN never equals itself, so the equality check below could never
        // skip a repeated NaN value.
        if (value.isNaN()) {
            throw IllegalArgumentException("focus must not be NaN")
        }
        if (focus == value) return
        focus = value
        invalidate()
    }

    fun setOffset(x: Float, y: Float) {
        if (offset.values[0] == x && offset.values[1] == y) return
        offset.values[0] = x
        offset.values[1] = y
    }

    fun setParallaxOffset(x: Float, y: Float) {
        if (parallaxOffset.values[0] == x && parallaxOffset.values[1] == y) return
        parallaxOffset.values[0] = x
        parallaxOffset.values[1] = y
        // Parallax needs both a mask and a nonzero offset. Before doInit no shader exists, so
        // doInit picks up the flag later.
        val hasParallax = maskTexture != null && (x != 0f || y != 0f)
        if (this.hasParallax != hasParallax) {
            this.hasParallax = hasParallax
            if (shader != null) {
                rebuildShader()
            }
        }
        invalidate()
    }

    override fun updateColorTransform() {
        invalidate()
        // Without a parent, the previous composite transform is kept.
        parent?.let {
            compositeColorTransform = it.compositeColorTransform
        }
    }

    companion object
}
