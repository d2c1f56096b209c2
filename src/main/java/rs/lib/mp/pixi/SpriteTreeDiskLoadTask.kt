/*
 * Loads a SpriteTree from two files sharing one base path: "<path>.png" as a bitmap texture and
 * "<path>.bin" as an FbDisplayObject tree. doInit adds both loads as subtasks of the composite
 * task. doFinish combines them into the tree when the task succeeds and disposes the loaded
 * texture when it fails.
 */
package rs.lib.mp.pixi

import rs.core.system.PathHolder
import rs.core.task.TaskEvent
import rs.lib.mp.fb.FbDob
import rs.lib.mp.fb.FbLoadTask
import rs.lib.mp.fb.FbTaskFactory

class SpriteTreeDiskLoadTask(renderer: StageRenderer, private val path: String, private val textureQuality: Int) : SpriteTreeLoadTask(renderer) {


    private lateinit var textureLoadTask: TextureHolder
    private lateinit var dobTreeTask: FbLoadTask
    private var dobTree: FbDob? = null

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // An unstarted task has no results to combine or clean up.
        if (!isStarted) return
        if (isSuccess) {
            val root = dobTreeTask.nativeRoot as FbDob
            dobTree = root
            val texture = textureLoadTask.requireTexture()
            // The texture name is set to the base path, which then appears in texture diagnostics
            // such as TextureBitmap's unregistered-texture message.
            texture.name = path
            spriteTree = SpriteTree(texture, root)
        } else if (::textureLoadTask.isInitialized) {
            textureLoadTask.texture?.dispose()
        }
    }

    override fun doInit() {
        // A finished renderer cannot take new textures, so the task cancels before adding any
        // subtask.
        if (renderer.isFinished) {
            cancel()
            return
        }
        var filePath: String = path + ".png"
        val textureTask = TextureLoader.createBitmapTask(renderer, PathHolder(filePath))
        textureTask.quality = textureQuality
        // Copied before add so the subtask starts with the caller's setting.
        textureTask.isKeepTextures = isKeepTextures
        add(textureTask)
        textureLoadTask = textureTask
        filePath = path + ".bin"
        val dobTask = FbTaskFactory.createTask(PathHolder(filePath), "FbDisplayObject")
        add(dobTask)
        dobTreeTask = dobTask
    }

    override fun toString(): String {
        return super.toString() + ", path=" + this.path
    }

}
