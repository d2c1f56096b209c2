/*
 * Composite task that loads flat-buffer armature skeletons, plus a sprite tree atlas when atlas is
 * non-null, and assembles an ArmatureFactoryCache as result. addSkeletonUrls queues one FbLoadTask
 * per URL and must be called before init, because doInit adds the atlas task and the queued
 * skeleton tasks as children. On success, doFinish parses each skeleton, copies its extra scale
 * onto the data, registers it under the task name and removes the finished child.
 */
package rs.lib.mp.dragonBones

import rs.core.App
import rs.core.system.PathHolder
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.dragonBones.fb.ArmatureDataBase
import rs.lib.mp.dragonBones.objects.fb.FbArmatureParser
import rs.lib.mp.fb.FbLoadTask
import rs.lib.mp.fb.FbTaskFactory
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.StageRenderer

class ArmatureFactoryLoadTask(baseUrl: String) : CompositeTask() {
    private val baseUrl: String = baseUrl + "/"

    companion object

    private val skeletonTasks = mutableListOf<FbLoadTask>()
    lateinit var result: ArmatureFactoryCache
    private var startTime: Long = 0
    private var atlas: StageRenderer? = null
    private var atlasName: String? = null

    private var atlasTask: SpriteTreeDiskLoadTask? = null

    init {
        name = "ArmatureFactoryCollectionLoadTask()" + ", baseUrl=" + baseUrl
    }

    fun addSkeletonUrls(skeletonUrls: Array<String>, extraScale: Float) {
        for (i in skeletonUrls.indices) {
            var dir = baseUrl
            var s = skeletonUrls[i]
            val p0 = s.indexOf("/")
            if (p0 != -1) {
                val fileName = s.substring(p0 + 1)
                dir = s.substring(0, p0 + 1)
                s = fileName
            }
            if (!dir.startsWith("assets://")) {
                dir = "assets://" + dir;
            }
            val task = FbTaskFactory.createTask(PathHolder(dir + s + ".bin"), "FbArmature")
            // The bare file name becomes the skeleton's key in the cache and therefore the
            // factory's name.
            task.name = s
            task.setProperty("extra_scale", extraScale)
            this.skeletonTasks.add(task)
        }
    }

    override fun doFinish(event: TaskEvent) {
        if (!isSuccess()) return
        val spriteTree: SpriteTree?
        if (atlasTask != null) spriteTree = atlasTask!!.spriteTree ?: kotlin.error("Required value was null.") else spriteTree = null
        val cache = ArmatureFactoryCache(spriteTree)
        for (fbLoadTask in skeletonTasks) {
            val name = fbLoadTask.name ?: error("Required value was null.")

            val root = fbLoadTask.nativeRoot as ArmatureDataBase
            val data = FbArmatureParser.parse(root)
            // The scale travels as a task property from addSkeletonUrls and is read back here as a
            // Float.
            data.extraScale = fbLoadTask.properties.getMap()["extra_scale"] as Float
            cache.addSkeletonData(name, data);
            remove(fbLoadTask)
        }
        result = cache
    }

    override fun doInit() {
        if (atlas != null) {
            val spriteTreeLoadTask = SpriteTreeDiskLoadTask(atlas!!, baseUrl + atlasName, 4)
            add(spriteTreeLoadTask)
            atlasTask = spriteTreeLoadTask
        }
        for (i in 0 until skeletonTasks.size) {
            add(skeletonTasks[i])
        }
    }

    override fun doStart() {
        super.doStart()
        startTime = App.time()
    }
}
