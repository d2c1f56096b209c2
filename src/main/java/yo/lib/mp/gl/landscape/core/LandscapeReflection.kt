/*
 * Renders mirrored copies of registered display objects into an offscreen texture the size of the
 * renderer, to serve as a reflection. The texture and frame buffer are created on the GL thread
 * after the object joins a stage, and are rebuilt when the renderer resizes or its surface
 * restarts. isReflectionReady becomes true only after that first setup, and render() requires both
 * resources to exist. Each render clears the buffer to the fog colour and then draws every target
 * flipped about its own reflection line.
 */
package yo.lib.mp.gl.landscape.core

import android.opengl.GLES20
import rs.core.CoreConfig
import rs.lib.mp.gl.core.FrameBuffer
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.CustomRenderable
import rs.lib.mp.pixi.StageRenderer
import yo.lib.mp.gl.landscape.context.LandscapeContext

class LandscapeReflection(
    private val context: LandscapeContext
) : DisplayObjectContainer(), CustomRenderable {
    /**
     * Pairs a target with a vertical offset from its pivot at which its mirror line sits;
     * subclasses can override offsetY.
     */
    open class ReflectionItem(val target: DisplayObject) {
        open val offsetY: Float = 0f
        var alpha: Float = 1f
    }

    var reflectionTexture: MpTexture? = null
        private set
    private var reflectionReady = false
    val isReflectionReady: Boolean
        get() = reflectionReady

    private var rendering = false
    private var disposeOnStageRemove = false

    init {
        name = "landscapeReflection"
    }

    /**
     * The work is queued on the GL thread and is skipped if this object was disposed in the
     * meantime.
     */
    private fun onRendererResize() {
        checkNotNull(stage).renderer.queueOnGlThread {
            if (!isDisposed) {
                updateBuffers()
            }
        }
    }

    /**
     * The old frame buffer is released and dropped, so updateBuffers builds a fresh one instead of
     * resizing a stale one.
     */
    private fun onSurfaceDropped() {
        checkNotNull(stage).renderer.queueOnGlThread {
            if (!isDisposed) {
                renderBuffer?.release()
                renderBuffer = null
                updateBuffers()
            }
        }
    }

    private var renderBuffer: FrameBuffer? = null

    /**
     * Returns without work when not on a stage. It requires reflectionTexture, so it can only run
     * after the queued block in doStageAdded has created it. It resizes the texture to the
     * renderer, then either creates the frame buffer (left unbound) or resizes the existing one.
     */
    private fun updateBuffers() {
        val renderer = stage?.renderer ?: return
        val w = renderer.width
        val h = renderer.height
        val reflectionTexture = checkNotNull(reflectionTexture)
        reflectionTexture.resize(w, h)
        val renderBufferLocal = renderBuffer
        if (renderBufferLocal == null) {
            this.renderBuffer = FrameBuffer(renderer, w, h).also { it.unbind() }
        } else {
            renderBufferLocal.resize2(w, h)
        }
    }

    override fun render(renderer: StageRenderer) {
        val renderBufferLocal = checkNotNull(renderBuffer)
        val reflectionTexture = checkNotNull(reflectionTexture)
        renderBufferLocal.bind()
        renderBufferLocal.attachTexture(0, reflectionTexture, true)
        if (CoreConfig.debug) {
            renderBufferLocal.checkStatus("LandscapeReflection.render()")
        }
        // The fog colour is 0xRRGGBB; for example, 0x336699 gives r = 0.2, g = 0.4 and b = 0.6,
        // with alpha fixed at 1.
        val color = context.fog.fogColor
        GLES20.glClearColor(
            (color shr 16 and 0xff) / 255f,
            (color shr 8 and 0xff) / 255f,
            (color and 0xff) / 255f,
            1f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        rendering = true

        renderer.requestRender()

        for (reflection in reflections) {
            val target = reflection.target
            // The mirror line is the target's pivot y plus the item's offset, converted to global
            // coordinates.
            val p = Point2(0f, target.pivotY + reflection.offsetY)
            target.localToGlobal(p, p)
            val y = p.y.toFloat()
            val localMatrix = MatrixUtils.identity3x3()
            MatrixUtils.resetAffine(localMatrix)
            // Mirror vertically around the reflection line
            localMatrix[2] = 0f
            // With a y scale of -1 and a y translation of 2*y, a point at y0 maps to 2*y - y0; for
            // a line at 100, a point at 80 lands at 120.
            localMatrix[4] = -1f
            localMatrix[5] = 2 * y

            val clipRect = target.worldClipRect
            // Both edges are mirrored the same way (2*y - edge). With clip y = 40, height = 50 and
            // line y = 100, top = 160 and bottom = 110, so the viewport spans 110 to 160.
            var top = -(clipRect.y - y) + y
            var bottom = -(clipRect.y + clipRect.height - y) + y
            val sourceClipRect = Rect2()
            sourceClipRect.copyFrom(clipRect)
            sourceClipRect.y = bottom
            sourceClipRect.height = top - bottom

            // The transform, viewport and timeScale are set for each target and reset after it is
            // drawn, so the next target and later drawing start from the defaults.
            renderer.transform = localMatrix
            renderer.viewport = sourceClipRect
            renderer.timeScale = reflection.alpha
            renderer.drawObject(target)
            renderer.transform = null
            renderer.viewport = null
            renderer.timeScale = 1f
        }

        renderer.clearRenderRequest()
        rendering = false

        // Unbinding returns drawing to the default target after the reflection pass.
        renderBufferLocal.unbind()
    }

    override fun doDispose() {
        reflectionTexture?.dispose()
        renderBuffer?.release()
    }

    /**
     * The size is read now, but the texture is made on the GL thread. It is created only once and
     * is reused if the object is added to a stage again.
     */
    override fun doStageAdded() {
        val renderer = checkNotNull(stage).renderer
        val textureManager = renderer.textureManager
        val w = renderer.width
        val h = renderer.height
        renderer.queueOnGlThread {
            if (!isDisposed) {
                if (reflectionTexture == null) {
                    reflectionTexture = MpTexture("landscape reflection", textureManager, w, h, 4, 28, 0)
                }
                updateBuffers()
                reflectionReady = true
            }
        }
        renderer.onResize.subscribe(::onRendererResize)
        renderer.onStart.subscribe(::onSurfaceDropped)
    }

    /**
     * Unsubscribes the same handlers that doStageAdded subscribed, so later resize or start events
     * no longer reach a detached object.
     */
    override fun doStageRemoved() {
        val renderer = checkNotNull(stage).renderer
        renderer.onResize.unsubscribe(::onRendererResize)
        renderer.onStart.unsubscribe(::onSurfaceDropped)
        if (disposeOnStageRemove && !isDisposed) {
            dispose()
        }
    }

    /**
     * List order is the order in which targets are drawn into the reflection.
     */
    private val reflections = mutableListOf<ReflectionItem>()

    fun addReflection(reflection: ReflectionItem) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: ReflectionItem) {
        reflections.remove(reflection)
    }
}
