/*
 * Loads the train collection as a composite task. Its children load a sprite tree from the
 * landscape's train_collection folder and an armature factory from a single skeleton. When the
 * factory child finishes, it is removed from the composite. Once the whole task succeeds, the
 * factory is given the sprite tree. Both public getters read lateinit tasks, so they can be used
 * only after doInit has run.
 */
package yo.nativeland.station

import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.dragonBones.ArmatureFactoryCache
import rs.lib.mp.dragonBones.ArmatureFactoryLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import yo.lib.mp.gl.landscape.core.Landscape

class TrainCollectionLoadTask(private val landscape: Landscape) : CompositeTask() {

    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryLoadTask

    /**
     * Reading this before doInit throws, because the backing task is lateinit.
     */
    val armatureFactory: ArmatureFactoryCache
        get() = armatureFactoryCollectionLoadTask.result

    val spriteTree: SpriteTree?
        get() = spriteTreeLoadTask.spriteTree


    override fun doInit() {
        val st = SpriteTreeDiskLoadTask(
            landscape.renderer,
            landscape.getDirUrl() + "/train_collection",
            4
        )
        add(st)
        spriteTreeLoadTask = st

        val factoryTask = ArmatureFactoryLoadTask(checkNotNull(landscape.getDirUrl()))
        val skeletonNames = arrayOf(
            "train_collection_skeleton"
        )
        var dpi = 1.7916666f
        // The skeleton is scaled by 1 * 1.7916666, the same factor the street uses for its town
        // actors.
        factoryTask.addSkeletonUrls(skeletonNames, 1 * dpi)
        add(factoryTask)
        // The callback reads the field assigned at the end of doInit. That field is already set by
        // the time the child finishes.
        factoryTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val factoryLoadTask = armatureFactoryCollectionLoadTask
                removeChild(factoryLoadTask)
            }
        }
        armatureFactoryCollectionLoadTask = factoryTask
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // When the task is not successful, the factory is never given the sprite tree.
        if (!isSuccess) return
        val st = checkNotNull(spriteTreeLoadTask.spriteTree)
        armatureFactory.setSpriteTree(st)
    }
}
