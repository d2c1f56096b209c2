/*
 * Composite task that loads the actors' sprite tree and a dragonBones armature factory for people,
 * cat and dog skeletons. Each skeleton group gets its own fraction of the scale. After a
 * successful finish, the sprite tree is handed to the armature factory, so callers can use both
 * getters only after success.
 */
package yo.nativeland.shared.town.street

import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.dragonBones.ArmatureFactoryCache
import rs.lib.mp.dragonBones.ArmatureFactoryLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import yo.lib.mp.gl.landscape.context.LandscapeContext

class StreetAssetLoadTask(
    private val context: LandscapeContext,
    private val actorsUrl: String,
    private val scale: Float
) : CompositeTask() {
    private lateinit var spriteTreeTask: SpriteTreeLoadTask
    private lateinit var armatureFactoryTask: ArmatureFactoryLoadTask

    fun getArmatureFactory(): ArmatureFactoryCache {
        return this.armatureFactoryTask.result
    }

    fun getSpriteTree(): SpriteTree {
        // Throws when the sprite tree is not loaded yet, for example before this task finishes or
        // after a failure.
        return spriteTreeTask.spriteTree ?: throw IllegalStateException("Required value was null.")
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // On failure or cancel, the armature factory is left without a sprite tree.
        if (!this.isSuccess) return

        val spriteTree = spriteTreeTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        getArmatureFactory().setSpriteTree(spriteTree)
    }

    override fun doInit() {
        val st = SpriteTreeDiskLoadTask(context.renderer, actorsUrl, 2)
        add(st)
        spriteTreeTask = st

        val people = "gentleman woman boy girl".split(" ").toTypedArray()
        val baseUrl = "assets://landscape/share/town"
        val at = ArmatureFactoryLoadTask(baseUrl + "/man")
        // People and dogs load at 0.35 of the scale and cats at 0.5, matching the factors
        // CatStreet and DogStreet apply to speed.
        at.addSkeletonUrls(people, scale * 0.35f)
        at.addSkeletonUrls(arrayOf(baseUrl + "/animals/cat"), scale * 0.5f)
        at.addSkeletonUrls(arrayOf(baseUrl + "/animals/dog"), scale * 0.35f)
        add(at)
        // Once loaded, the armature task is detached from this composite, but the field keeps it,
        // so getArmatureFactory still returns its result.
        at.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                this@StreetAssetLoadTask.removeChild(this@StreetAssetLoadTask.armatureFactoryTask)
            }
        }
        armatureFactoryTask = at
    }
}
