/*
 * Base for display objects that draw with GL. The first render call attaches the object to the
 * renderer, sets isGlInitialized and runs the subclass's doInit. Each render then composes the
 * world transform, the renderer's optional stage transform and the projection into one 4x4 matrix
 * for doRender. When the renderer's onStart signal fires, the flag is cleared, so the next render
 * runs doInit again; doDispose releases the shader only while initialized.
 */
package rs.lib.mp.pixi

import rs.lib.mp.gl.core.Shader2

abstract class GlDisplayObject: DisplayObject() {

    /**
     * True from attachSurface until unregisterSurface; subclasses check it before touching mesh or
     * shader resources.
     */
    protected var isGlInitialized: Boolean = false
    lateinit var renderer: StageRenderer
    @JvmField
    protected var shader: Shader2? = null
    private val tempTransform = MatrixUtils.identity3x3()
    private val transpose = FloatArray(16)
    private val transform4 = FloatArray(16)
    var useCulling: Boolean = true
    private fun unregisterSurface() {
        isGlInitialized = false
        renderer.onStart.remove(onSurfaceDropped)
    }

    private fun attachSurface(stageRenderer: StageRenderer) {
        isGlInitialized = true
        stageRenderer.onStart.add(onSurfaceDropped)
        renderer = stageRenderer
        doInit()
    }

    protected abstract fun doInit()
    protected abstract fun doRender(transform: FloatArray)

    override fun doDispose() {
        if (this.isGlInitialized) {
            renderer.glState.releaseShader(shader, true)
            shader = null
            unregisterSurface()
        }
    }


    fun render(renderer: StageRenderer, projection: FloatArray) {
        if (!isGlInitialized) {
            attachSurface(renderer)
        }
        var transform = worldTransform
        val stageTransform = renderer.transform
        if (stageTransform != null) {
            // Multiplies two 2x3 affine matrices laid out as a,b,tx / c,d,ty, with the stage
            // transform applied after the world transform; the translation terms add
            // stageTransform[2] and [5].
            tempTransform[0] = stageTransform!![0] * transform[0] + stageTransform!![1] * transform[3]
            tempTransform[1] = stageTransform!![0] * transform[1] + stageTransform!![1] * transform[4]
            tempTransform[2] = stageTransform!![0] * transform[2] + stageTransform!![1] * transform[5] + stageTransform!![2]
            tempTransform[3] = stageTransform!![3] * transform[0] + stageTransform!![4] * transform[3]
            tempTransform[4] = stageTransform!![3] * transform[1] + stageTransform!![4] * transform[4]
            tempTransform[5] = stageTransform!![3] * transform[2] + stageTransform!![4] * transform[5] + stageTransform!![5]
            transform = tempTransform
        }
        // The result lands in transform4, a reused field, so doRender sees a buffer that the next
        // render overwrites.
        MatrixUtils.toMatrix4(transform, transform4)
        MatrixUtils.transpose4x4(transpose, 0, transform4, 0)
        MatrixUtils.multiply4x4(transform4, projection, transpose)
        doRender(transform4)
    }

    protected fun requireShader(): Shader2 {
        return checkNotNull(shader)
    }

    /**
     * Registered on renderer.onStart, where it removes itself and clears the flag so GL resources
     * are rebuilt on the next render.
     */
    private val onSurfaceDropped: () -> Unit = {
        unregisterSurface()
    }
}
