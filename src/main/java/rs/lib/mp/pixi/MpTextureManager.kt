package rs.lib.mp.pixi

import rs.core.event.FunctionSignal
import rs.core.task.CompositeTask

/** The textures of one renderer, and the GPU memory they hold. */
open class MpTextureManager(val renderer: StageRenderer) {

    val textures = ArrayList<MpTexture>()

    /** Bytes of GPU memory held by the textures. */
    var usedMemory = 0L

    fun register(texture: MpTexture) {
        if (!textures.contains(texture)) textures.add(texture)
    }

    fun unregister(texture: MpTexture) {
        textures.remove(texture)
    }

    fun contains(texture: MpTexture): Boolean = textures.contains(texture)

    fun list(): List<MpTexture> = textures

    /** Called once a frame before the stage is updated. */
    fun update() {
        onFrame()
    }

    protected open fun onFrame() {}

    /** The task that loads again the textures that [purge] dropped, until it finishes. */
    var currentTask: CompositeTask? = null
        private set

    /** Fires when [currentTask] is set; whoever listens (the wait screen) starts it. */
    val taskSignal = FunctionSignal<Any?>()

    /**
     * Drops the GL side of every texture, as when the GL surface is lost, and announces the task
     * that loads again those whose callback can rebuild them.
     */
    fun purge() {
        for (texture in ArrayList(textures)) texture.deleteGlTexture()
        val callbacks = textures.mapNotNull { it.callback }
        if (callbacks.isEmpty()) return
        val task = CompositeTask()
        task.name = "MpTextureManager.reload"
        for (callback in callbacks) task.add(callback.create())
        task.onFinishCallbackFun = { if (currentTask === task) currentTask = null }
        currentTask = task
        taskSignal.fire(null)
    }

    /** Disposes every texture. */
    fun release() {
        for (texture in ArrayList(textures)) texture.dispose()
        textures.clear()
    }

    fun loadTexture(renderer: StageRenderer, path: String, flags: Int): MpBitmapTextureLoadTask {
        val task = TextureLoader.createBitmapTask(renderer, path)
        task.flags = flags
        return task
    }
}
