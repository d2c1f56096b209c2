/*
 * Base for tasks that produce a SpriteTree; it holds the result and disposes the tree, with its
 * texture, when the task is disposed.
 */
package rs.lib.mp.pixi

import rs.core.task.CompositeTask

abstract class SpriteTreeLoadTask(protected val renderer: StageRenderer) : CompositeTask() {
    @JvmField
    var spriteTree: SpriteTree? = null
    var isKeepTextures = false

    fun getSpriteTree(): SpriteTree {
        return checkNotNull(spriteTree)
    }

    override fun doDispose() {
        spriteTree?.dispose()
        spriteTree = null
        super.doDispose()
    }
}
