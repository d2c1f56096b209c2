package yo.lib.mp.gl.landscape.core

import rs.core.random.RandomUtils
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask

/**
 * A part whose sprite comes from its own sprite tree file (spritePath), loaded only while the part
 * is attached and isReady() holds, and dropped again when that stops. The sprite that buildSprite
 * makes goes into the part's container, before the child named boxId when there is one, at
 * (worldX, worldY), or at an x picked between minX and maxX, in the scene's vector units (NaN
 * leaves the sprite where buildSprite put it).
 */
abstract class AsyncSpritePart(
    private val spritePath: String,
    name: String?,
    boxId: String? = null,
) : LandscapePart(name, boxId) {
    /**
     * The sprite that buildSprite made, while it is shown.
     */
    var spriteTree: DisplayObjectContainer? = null
        private set
    private var loadTask: SpriteTreeDiskLoadTask? = null
    var worldX = Float.NaN
    var worldY = Float.NaN
    var minX = Float.NaN
    var maxX = Float.NaN
    private var tree: SpriteTree? = null

    val spriteScale: Float
        get() = vectorScale

    val isPlaying: Boolean
        get() = isPlay

    protected abstract fun buildSprite(spriteTree: SpriteTree): DisplayObjectContainer

    abstract override fun isReady(): Boolean

    protected open fun onSpriteCreated() {}

    protected open fun onSpriteRemoved() {}

    /**
     * Runs on attach and on each revalidate, before the sprite is made or dropped.
     */
    protected open fun onInvalidate() {}

    /**
     * Runs when the part stops loading and showing its sprite, on detach.
     */
    protected open fun onLoadStop() {}

    override fun doAttach() {
        revalidate()
    }

    override fun doDetach() {
        loadTask?.let {
            if (it.isRunning) it.cancel()
            loadTask = null
        }
        removeSprite()
        onLoadStop()
    }

    override fun onDispose() {
        removeSprite()
        tree = null
    }

    /**
     * Shows the sprite when the part is attached and ready, loading its tree first when needed;
     * drops it otherwise.
     */
    fun revalidate() {
        if (!isAttached) return
        onInvalidate()
        if (!isReady()) {
            removeSprite()
            return
        }
        if (spriteTree != null) return
        val tree = tree
        if (tree != null) {
            createSprite(tree)
            return
        }
        if (loadTask != null) return
        val task = SpriteTreeDiskLoadTask(landscape.renderer, spritePath, 4)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (loadTask != task) return
                loadTask = null
                if (!task.isSuccess || isDisposed) return
                this@AsyncSpritePart.tree = task.getSpriteTree()
                revalidate()
            }
        }
        loadTask = task
        landscape.addTask(task)
        task.start()
    }

    fun updateSpriteState() {
        revalidate()
    }

    /**
     * Lights dob as a thing at distance of the given surface type ("ground", "snow", "light").
     */
    protected fun updateChildLight(dob: DisplayObject, distance: Float, type: String) {
        val colorTransform = dob.requestColorTransform()
        context.findColorTransform(colorTransform, distance, type)
        dob.applyColorTransform()
    }

    private fun createSprite(tree: SpriteTree) {
        val sprite = buildSprite(tree)
        spriteTree = sprite
        if (!minX.isNaN()) sprite.x = RandomUtils.randomFloat(minX, maxX) * vectorScale
        if (!worldX.isNaN()) sprite.x = worldX * vectorScale
        if (!worldY.isNaN()) sprite.y = worldY * vectorScale
        val container = getContainer()
        val box = boxId?.let { container.getChildByNameOrNull(it) }
        if (box != null) {
            container.addChildAt(sprite, container.children.indexOf(box))
        } else {
            container.addChild(sprite)
        }
        onSpriteCreated()
    }

    private fun removeSprite() {
        val sprite = spriteTree ?: return
        onSpriteRemoved()
        spriteTree = null
        sprite.parent?.removeChild(sprite)
        sprite.dispose()
    }
}
