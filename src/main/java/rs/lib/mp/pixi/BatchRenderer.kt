/*
 * Draws a stage's display tree by packing coloured and textured quads into shared vertex arrays
 * and sending up to 2048 quads per GL draw call; shapes and custom renderables issue their own
 * calls in between. render clears the frame and walks the stage, and renderItem sends each visible
 * object to a drawing method by type, after setting up a stencil pass when the object has a mask.
 * The two quad writers append four vertices each and call flush first whenever the texture, blend
 * mode, source index, premultiplication or a non-overlapping clip would change the pending batch's
 * GL state. flush packs positions into the short array, sets blend, scissor and shader, draws and
 * clears the batch fields.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.gl.core.Shader2
import rs.lib.mp.math.HalfFloatUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4
import kotlin.math.roundToInt

class BatchRenderer(private val renderer: StageRenderer) {
    /**
     * Texture of the pending batch; null after every flush and until a textured quad is added.
     */
    private var currentTexture: MpTexture? = null

    private var currentClipRect: Rect2? = null
    private var currentMask: DisplayObject? = null
    /**
     * True when the pending batch was started by a sprite whose isTextureLoaded is true; in flush
     * it picks the PMA shader and the ONE source blend factor, and it forces a coloured quad into
     * a fresh batch.
     */
    private var premultiplied = false

    /**
     * The three shader variants are created on first use by the getters below and then reused.
     */
    private var plainShader: Shader2? = null
    private var discardShader: Shader2? = null
    private var pmaShader: Shader2? = null

    /**
     * Copied from drawCallCount at the start of render, so while or after a frame is drawn it
     * holds the previous frame's count.
     */
    var lastDrawCallCount: Int = 0
        private set
    private var drawCallCount = 0

    var lastQuadCount: Int = 0
        private set
    private var quadCount: Int = 0

    /**
     * Number of quads in the pending batch; each quad takes 8 floats and 40 shorts, so this count
     * is also the write position in both arrays.
     */
    private var batchCount: Int = 0

    var isInvalidated = false
        private set

    /**
     * -1 means no quad has been batched yet; flush does not reset these two, so each new quad is
     * compared against the last quad batched, even across flushes.
     */
    private var lastBlendMode = -1
    private var lastFlags = -1

    /**
     * Positions for 2048 quads: 4 vertices × 2 floats = 8 per quad, and 2048 × 8 = 16384.
     */
    private val vertexFloats = FloatArray(16384)

    /**
     * Interleaved vertex data, 10 shorts (20 bytes) per vertex and 40 per quad, so 2048 × 40 =
     * 81920; shorts 0–3 receive the position bits in flush, 4–5 the uv, 6–7 the first colour and
     * 8–9 the second.
     */
    private val vertexShorts = ShortArray(81920)

    // per vertex: 2 floats for xy
    // 2 half floats for uv
    // 4 bytes for RGBA1
    // 4 bytes for RGBA2
    private val mesh = Mesh().apply {
        attributes.add(Pair(2, GlUtils.floatType))
        attributes.add(Pair(2, GlUtils.halfFloatType))
        attributes.add(Pair(4, GlUtils.unsignedByteType))
        attributes.add(Pair(4, GlUtils.unsignedByteType))
        // The index list never changes, so it is built once for the largest batch.
        indices = buildIndices()
    }

    private var cullingEnabled = true

    private fun createShader(pma: Boolean, withDiscard: Boolean): Shader2 {
        val defs = LinkedHashSet<String>()
        if (withDiscard) defs.add("WITH_DISCARD")
        if (pma) defs.add("PMA")
        return renderer.glState.loadShader(renderer, "shaders/render_batch.glsl", defs)
    }

    /**
     * Two triangles per quad, (0,1,2) and (0,2,3) relative to the quad's first vertex; quad 1
     * gives 4,5,6,4,6,7. The largest index, 2047*4+3 = 8191, fits in a Short.
     */
    private fun buildIndices(): ShortArray {
        val length = 2048 * 6
        val indices = ShortArray(length)
        var i = 0
        var j = 0

        while (i < 2048) {
            indices[j] = (i * 4).toShort()
            indices[j + 1] = (i * 4 + 1).toShort()
            indices[j + 2] = (i * 4 + 2).toShort()
            indices[j + 3] = (i * 4).toShort()
            indices[j + 4] = (i * 4 + 2).toShort()
            indices[j + 5] = (i * 4 + 3).toShort()
            i++
            j += 6
        }
        return indices
    }

    /**
     * Draws an object that renders itself; the pending batch is flushed first so earlier quads
     * stay underneath it.
     */
    private fun drawShape(shape: GlDisplayObject) {
        val hitRect = shape.hitRect
        if (cullingEnabled && hitRect != null && shape.useCulling) {
            val worldRect = Rect2(hitRect.x, hitRect.y, hitRect.width, hitRect.height)
            shape.rectLocalToGlobal(worldRect, worldRect)

            // Skips the shape when its global bounds lie wholly to the right of, below, left of or
            // above the renderer area.
            if (worldRect.x > renderer.width || worldRect.y > renderer.height || worldRect.x + worldRect.width < 0f || worldRect.y + worldRect.height < 0f) return
        }

        flush()

        // The renderer viewport takes priority over the shape's own clip; with neither, this
        // throws.
        val clipRect = renderer.viewport ?: shape.worldClipRect ?: throw IllegalStateException("Required value was null.")

        // A zero-area clip rectangle turns scissoring off instead of clipping everything away.
        val enableClip = clipRect.area > 0f
        if (enableClip) {
            GlUtils.glEnable(GLES20.GL_SCISSOR_TEST)
            // If the projection's y scale element is -2/height, this gives back the height; with
            // -0.0025 it yields 800.
            val screenHeight = (-2.0 / renderer.projectionMatrix[5]).roundToInt()
            // GL measures scissor y from the bottom, so a clip at y=100 with height 200 on an
            // 800-high screen becomes 800-100-200 = 500.
            GlUtils.glScissor(
                clipRect.x.toInt(),
                screenHeight -
                        clipRect.y.toInt() -
                        clipRect.height.toInt(),
                clipRect.width.toInt(),
                clipRect.height.toInt()
            )
        }

        shape.render(renderer, renderer.projectionMatrix)

        if (enableClip) {
            GlUtils.glDisable(GLES20.GL_SCISSOR_TEST)
        }

        drawCallCount++
    }

    /**
     * Children are drawn in list order, so later ones land on top; an invisible child is skipped
     * along with everything under it.
     */
    private fun drawContainer(container: DisplayObjectContainer) {
        val children = container.children
        val num = children.size

        for (i in 0 until num) {
            val child = children[i]
            if (child.isWorldVisible) renderItem(child )
        }
    }

    /**
     * The batch is flushed, then transform and viewport are cleared so the custom renderable draws
     * without them; both are restored so later items see them again.
     */
    private fun drawCustom(custom: CustomRenderable) {
        flush()

        val savedTransform = renderer.transform
        val savedClipRect = renderer.viewport
        renderer.transform = null
        renderer.viewport = null
        custom.render(renderer)
        renderer.transform = savedTransform
        renderer.viewport = savedClipRect
        drawCallCount++
    }

    /**
     * Appends an untextured quad: the first colour slot is zeroed and the quad's colour goes into
     * the second.
     */
    private fun drawColorQuad(quad: Quad) {
        val clipRect = renderer.viewport ?: quad.worldClipRect

        // Starts a new batch when it is full, when flags or source index differ from the last
        // quad, while a premultiplied batch is pending, or when this clip does not overlap the
        // batch clip. The texture is not compared, so a coloured quad can join a textured batch.
        if (batchCount >= 2048 ||
            lastBlendMode != -1 && lastBlendMode != quad.flags ||
            lastFlags != quad.resolveSourceIndex() ||
            premultiplied ||
            currentClipRect != null && !currentClipRect!!.intersects(clipRect)
        ) {
            flush()
        }

        val quadTransform = quad.worldTransform
        val rendererTransform = renderer.transform

        // Composes the renderer transform with the quad's world transform; both are read as
        // row-major 2×3 affine matrices (a,b,c,d,e,f).
        val transform = if (rendererTransform != null) {
            floatArrayOf(
                rendererTransform[0] * quadTransform[0] + rendererTransform[1] * quadTransform[3],
                rendererTransform[3] * quadTransform[0] + rendererTransform[4] * quadTransform[3],
                rendererTransform[0] * quadTransform[1] + rendererTransform[1] * quadTransform[4],
                rendererTransform[3] * quadTransform[1] + rendererTransform[4] * quadTransform[4],
                rendererTransform[0] * quadTransform[2] + rendererTransform[1] * quadTransform[5] + rendererTransform[2],
                rendererTransform[3] * quadTransform[2] + rendererTransform[4] * quadTransform[5] + rendererTransform[5]
            )
        } else {
            // The result is stored in the order a,d,b,e,c,f, which is what the tx..tdy names below
            // expect.
            floatArrayOf(quadTransform[0], quadTransform[3], quadTransform[1], quadTransform[4], quadTransform[2], quadTransform[5])
        }

        val tx = transform[0]
        val ty = transform[1]
        val tvx = transform[2]
        val tvy = transform[3]
        val tdx = transform[4]
        val tdy = transform[5]

        val alpha = quad.worldAlpha

        val vertices = quad.vertices ?: throw IllegalStateException("Required value was null.")
        val colors = quad.colorOffset

        // Offset 6 skips the four position shorts and the uv pair, so a coloured quad writes only
        // the two colour slots.
        var fIndex = batchCount * 40 + 6
        var iIndex = batchCount * 8

        for (i in 0..3) {
            val x = vertices[i * 2]
            val y = vertices[i * 2 + 1]
            // x' = a·x + b·y + c and y' = d·x + e·y + f; a pure translation c=10, f=20 moves
            // vertex (1,2) to (11,22).
            vertexFloats[iIndex] = tx * x + tvx * y + tdx
            vertexFloats[iIndex + 1] = y * tvy + ty * x + tdy

            vertexShorts[fIndex + 0] = 0
            vertexShorts[fIndex + 1] = 0

            // Each short holds two 8-bit channels, the low byte red and the high byte green;
            // r=1.0, g=0.5 gives (127 shl 8) or 255 = 0x7FFF.
            vertexShorts[fIndex + 2] = (((colors[i * 4 + 1] * 255f).toInt() and 0xFF shl 8) or (((colors[i * 4] * 255f).toInt() and 0xFF))).toShort()
            // World alpha scales only the alpha byte; blue goes in the low byte.
            vertexShorts[fIndex + 3] = (((colors[i * 4 + 3] * alpha * 255f).toInt() and 0xFF shl 8) or ((colors[i * 4 + 2] * 255f).toInt() and 0xFF)).toShort()

            fIndex += 10
            iIndex += 2
        }

        // Records the state that the next quad's batch-break test compares against.
        lastBlendMode = quad.flags
        currentClipRect = clipRect
        lastFlags = quad.resolveSourceIndex()
        batchCount++
        quadCount++
    }

    /**
     * Appends a textured quad after culling, choosing a batch, computing uv and combining
     * transforms.
     */
    private fun drawTexturedQuad(sprite: TextureBitmap) {
        if (cullingEnabled) {
            val worldRect = Rect2(0f, 0f, sprite.width, sprite.height)
            sprite.rectLocalToGlobal(worldRect, worldRect)

            if (worldRect.x > renderer.width || worldRect.y > renderer.height || worldRect.x + worldRect.width < 0f || worldRect.y + worldRect.height < 0f) return
        }

        // A sprite without a texture region, or with neither a viewport nor its own clip, throws
        // here.
        val textureRegion = sprite.requireRegion() ?: throw IllegalStateException("Required value was null.")
        val region = textureRegion.rect
        val flags = sprite.resolveSourceIndex()
        val clipRect = renderer.viewport ?: sprite.worldClipRect ?: throw IllegalStateException("Required value was null.")
        val texture = textureRegion.texture
        val blendMode = sprite.flags

        val needsPMA = sprite.isTextureLoaded

        val prevClipRect = currentClipRect

        // Same break rules as coloured quads, plus a change of texture object (identity, not
        // equality) or of premultiplication state.
        if (
            batchCount >= 2048 ||
            currentTexture != null &&
            currentTexture !== texture ||
            lastBlendMode != -1 &&
            lastBlendMode != blendMode ||
            lastFlags != flags ||
            premultiplied != needsPMA ||
            prevClipRect != null && !prevClipRect.intersects(clipRect)
        ) flush()

        // Without explicit vertices the quad covers the region in pixels, with its corners in the
        // order top-left, top-right, bottom-right, bottom-left.
        val vertsLocal = sprite.vertices?.let { Array(4) { i -> Point2(it[i * 2], it[i * 2 + 1]) } } ?: arrayOf(
            Point2(0f, 0f),
            Point2(region.width, 0f),
            Point2(region.width, region.height),
            Point2(0f, region.height)
        )

        // Region bounds become normalized coordinates: in a 256-wide texture, x=64 with width 64
        // gives u from 0.25 to 0.5.
        val tw = 1f / texture.width
        val th = 1f / texture.height
        val uv = Vec4(
            tw * region.x,
            th * region.y,
            tw * (region.x + region.width),
            th * (region.y + region.height)
        )
        // For example v = 0.25 becomes 0.75.
        if (!texture.isBitmapAttached) {
            // flip the v coordinates
            uv.values[1] = 1f - uv.values[1]
            uv.values[3] = 1f - uv.values[3]
        }

        // Holds the uv bounds u0, v0, u1, v1 as half floats, not mesh indices.
        val indices = shortArrayOf(
            HalfFloatUtil.toHalf(uv.values[0]),
            HalfFloatUtil.toHalf(uv.values[1]),
            HalfFloatUtil.toHalf(uv.values[2]),
            HalfFloatUtil.toHalf(uv.values[3])
        )

        val quadTransform = sprite.worldTransform
        val texScale = texture.scaleFactor
        val glTransform = renderer.transform

        // Only the scale and rotation parts are divided by the texture's scale factor, so a
        // 64-pixel region on a texture with factor 2 spans 32 units while its position stays
        // unscaled.
        val spriteTransform = if (glTransform != null) {
            floatArrayOf(
                (glTransform[0] * quadTransform[0] + glTransform[1] * quadTransform[3]) / texScale,
                (glTransform[3] * quadTransform[0] + glTransform[4] * quadTransform[3]) / texScale,
                (glTransform[0] * quadTransform[1] + glTransform[1] * quadTransform[4]) / texScale,
                (glTransform[3] * quadTransform[1] + glTransform[4] * quadTransform[4]) / texScale,
                glTransform[0] * quadTransform[2] + glTransform[1] * quadTransform[5] + glTransform[2],
                glTransform[3] * quadTransform[2] + glTransform[4] * quadTransform[5] + glTransform[5]
            )
        } else {
            floatArrayOf(
                quadTransform[0] / texScale,
                quadTransform[3] / texScale,
                quadTransform[1] / texScale,
                quadTransform[4] / texScale,
                quadTransform[2],
                quadTransform[5]
            )
        }

        val tx = spriteTransform[0]
        val ty = spriteTransform[1]
        val tvx = spriteTransform[2]
        val tvy = spriteTransform[3]
        val tdx = spriteTransform[4]
        val tdy = spriteTransform[5]

        val offset = 4
        // Offset 4 starts at the uv slot, so textured quads fill uv, the multiplier colour and the
        // offset colour.
        var fIndex = batchCount * 40 + offset
        var iIndex = batchCount * 8

        // Records the sprite and its parent with the crash reporter, then throws.
        if (batchCount > 50000 || fIndex > 100000) {
            CrashReporter.run {
                setLong("vIndex", fIndex.toLong())
                setLong("quadCount", batchCount.toLong())
                setString("sprite.name", sprite.name)
                setString("sprite", sprite.toString())
                setString("parent.name", (sprite.parent ?: throw IllegalStateException("Required value was null.")).name)
                setString("parent", sprite.parent.toString())
            }

            throw IllegalStateException("Too much to render")
        }

        val colors = sprite.colorMultiplier
        val colorOffsets = sprite.colorOffset
        // timeScale carries the alpha of a reflection pass (LandscapeReflection), 1 otherwise.
        val alpha = sprite.worldAlpha * renderer.timeScale

        // Pairs of uv indices for each corner: (u0,v0), (u1,v0), (u1,v1), (u0,v1), matching the
        // corner order of vertsLocal.
        val ii = intArrayOf(0, 1, 2, 1, 2, 3, 0, 3)

        for (i in 0..3) {
            vertexFloats[iIndex] = vertsLocal[i].values[0] * tx + vertsLocal[i].values[1] * tvx + tdx
            vertexFloats[iIndex + 1] = vertsLocal[i].values[1] * tvy + vertsLocal[i].values[0] * ty + tdy

            iIndex += 2

            vertexShorts[fIndex + 0] = indices[ii[i * 2]]
            vertexShorts[fIndex + 1] = indices[ii[i * 2 + 1]]

            vertexShorts[fIndex + 2] = (((colors[i * 4 + 1] * 255f).toInt() and 0xFF shl 8) or (((colors[i * 4] * 255f).toInt() and 0xFF))).toShort()
            vertexShorts[fIndex + 3] = (((colors[i * 4 + 3] * alpha * 255f).toInt() and 0xFF shl 8) or ((colors[i * 4 + 2] * 255f).toInt() and 0xFF)).toShort()

            // The offset colour is packed the same way but is not multiplied by alpha.
            vertexShorts[fIndex + 4] = (((colorOffsets[i * 4 + 1] * 255f).toInt() and 0xFF shl 8) or (((colorOffsets[i * 4] * 255f).toInt() and 0xFF))).toShort()
            vertexShorts[fIndex + 5] = (((colorOffsets[i * 4 + 3] * 255f).toInt() and 0xFF shl 8) or ((colorOffsets[i * 4 + 2] * 255f).toInt() and 0xFF)).toShort()

            fIndex += 10
        }

        currentTexture = texture
        lastBlendMode = blendMode
        lastFlags = flags
        currentClipRect = clipRect
        premultiplied = needsPMA

        batchCount++
        quadCount++
    }

    /**
     * Each getter builds its shader once from the shared source with its own defines and caches
     * it.
     */
    private fun getPlainShader(): Shader2 {
        if (plainShader == null) plainShader = createShader(pma = false, withDiscard = false)
        return plainShader!!
    }

    private fun getPmaShader(): Shader2 {
        if (pmaShader == null) pmaShader = createShader(pma = true, withDiscard = false)
        return pmaShader!!
    }

    private fun getDiscardShader(): Shader2 {
        if (discardShader == null) discardShader = createShader(pma = false, withDiscard = true)
        return discardShader!!
    }

    fun invalidate() {
        isInvalidated = true
    }

    /**
     * Draws the pending quads as one call and resets the batch; with nothing batched it does
     * nothing.
     */
    fun flush() {
        if (batchCount == 0) return

        if (currentTexture != null) {
            if (!currentTexture!!.isGlCreated) {
                // The texture is not available, drop this batch.
                batchCount = 0
                currentTexture = null
                currentClipRect = null
                return
            }
            currentTexture!!.bindToUnit(0)
        }

        // Only batches that are actually drawn are counted.
        drawCallCount++

        GlUtils.glEnable(GLES20.GL_BLEND)

        if (lastBlendMode == 0) {
            // Blend mode 0 is ordinary alpha blending; while a render is requested, the alpha
            // channel uses ONE and ONE_MINUS_SRC_ALPHA, and otherwise premultiplied batches use
            // ONE as the source factor.
            if (renderer.isRenderRequested) GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE,
                GLES20.GL_ONE_MINUS_SRC_ALPHA
            )
            else GLES20.glBlendFunc(if (premultiplied) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else {
            // Any other mode blends additively.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        }

        var enableClip: Rect2? = null

        if (currentClipRect != null && currentClipRect!!.area > 0f) enableClip = currentClipRect
        if (enableClip != null) {
            val screenHeight = (-2.0 / renderer.projectionMatrix[5]).roundToInt()
            val x = enableClip.x.toInt()
            val y = enableClip.y.toInt()
            val w = enableClip.width.toInt()
            val h = enableClip.height.toInt()
            GlUtils.glEnable(GLES20.GL_SCISSOR_TEST)
            GlUtils.glScissor(x, screenHeight - y - h, w, h)
        }

        // The projection matrix goes into uniform slot 0 of the shader chosen by
        // premultiplication.
        val shader = if (premultiplied) getPmaShader() else getPlainShader()
        shader.bind()
        shader.setUniformMatrix(0, renderer.projectionMatrix, 1)

        // store the xy floats as raw bits in the first four shorts of each vertex
        for (i in 0 until batchCount * 4) {
            // For vertex i the position is at vertexFloats[2i] and [2i+1] and goes to shorts
            // 10i..10i+3, low half before high half.
            val vi = i * 2
            val ai = vi + 1
            val xBits = vertexFloats[vi].toRawBits()
            val yBits = vertexFloats[ai].toRawBits()
            vertexShorts[i * 10 + 0] = xBits.toShort()
            vertexShorts[i * 10 + 1] = (xBits ushr 16).toShort()
            vertexShorts[i * 10 + 2] = yBits.toShort()
            vertexShorts[i * 10 + 3] = (yBits ushr 16).toShort()
        }

        // Draws 6 indices and 40 shorts per quad.
        mesh.draw(
            vertexShorts,
            null,
            GLES20.GL_TRIANGLES,
            batchCount * 6,
            batchCount * 10 * 4
        )

        if (enableClip != null) {
            GlUtils.glDisable(GLES20.GL_SCISSOR_TEST)
        }

        // Clears the batch fields so the next quad starts a new batch.
        batchCount = 0
        currentTexture = null
        currentClipRect = null
        premultiplied = false
    }

    /**
     * Renders one frame: clears to the stage colour, draws the visible top-level children, flushes
     * the last batch and calls renderer.onSetup.
     */
    fun render() {
        val stage = renderer.stage ?: throw IllegalStateException("Required value was null.")

        quadCount = 0

        GlUtils.glClearColor(stage.stageColorRgb[0], stage.stageColorRgb[1], stage.stageColorRgb[2], 1f)
        GlUtils.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // The previous frame's count is published before counting starts again.
        lastDrawCallCount = drawCallCount
        drawCallCount = 0

        val children = stage.children
        val num = children.size

        for (i in 0 until num) {
            val child = children[i]
            if (child.isWorldVisible) renderItem(child)
        }

        flush()
        renderer.onSetup()

        // The quad count is published only after the final flush.
        lastQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Draws one object, first writing its mask into the stencil buffer when it has one.
     */
    fun renderItem(dob: DisplayObject) {
        var mask: DisplayObject? = null

        mask = dob.mask
        // While the mask is drawn, only alpha is written and each covered pixel's stencil value is
        // incremented whatever the stencil test would say.
        if (mask != null) {
            flush()
            GlUtils.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GlUtils.glEnable(GLES20.GL_STENCIL_TEST)
            getDiscardShader().bind()

            renderItem(mask)
            flush()

            GLES20.glColorMask(true, true, true, true)
            // The stencil test passes where 0 < stencil, so the object shows only over pixels the
            // mask covered.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1)

            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) severe("Error: ${GLES20.glGetString(error)}")
        }

        // At most one of these three runs for an object.
        if (dob is Quad) drawColorQuad(dob)
        else if (dob is TextureBitmap) drawTexturedQuad(dob)
        else if (dob is GlDisplayObject) drawShape(dob)
        // This test is separate, so an object can draw itself and also be handled as a custom
        // renderable or a container.
        if (dob is CustomRenderable) drawCustom(dob)
        else if (dob is DisplayObjectContainer) drawContainer(dob)

        // The masked content is flushed while the stencil test is still on.
        if (mask != null) {
            flush()
            GlUtils.glDisable(GLES20.GL_STENCIL_TEST)
        }

        if (mask != null) {
            currentMask = null
            flush()
        }
    }
}
