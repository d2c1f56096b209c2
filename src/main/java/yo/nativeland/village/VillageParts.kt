/*
 * Builds the village's scenery and prop actors for a VillageArena and places them in the arena's
 * container. The createLoadTask methods each wrap a SpineLoadTask for one .skel entry of the
 * grandpa zip and return it unstarted. Each one passes on the loaded object only after an
 * uncancelled success. The place methods turn such an object into an ArenaActor at a walk-path
 * node and add it to the container. The getOrCreate methods keep their actor in an arena field, so
 * a later call reuses it and either calls back at once or waits for its load event.
 * createSkeletonWithAtlas is the shared builder behind them; it attaches actors only after their
 * asynchronous load, and only while the arena is not disposed.
 */
package yo.nativeland.village

import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.grandpa.GrandpaSnowman

class VillageParts(private val arena: VillageArena) {
    /**
     * This getter reads from the arena on each access and stores nothing, so it always gives the
     * container the arena holds at that moment.
     */
    private val container: DisplayObjectContainer
        get() = arena.container
    /**
     * This path is rebuilt from the landscape's directory URL on every read. Every load task in
     * this class loads from this one zip, under the "grandpa" name.
     */
    private val grandpaZipPath: String
        get() = context.getDirUrl() + "/grandpa.zip"
    private val context : VillageLandscape
        get() = arena.villageLandscape

    /**
     * Returns the task unstarted. The callback fires only on a successful, uncancelled finish, with
     * the loaded object (a missing zip or entry fails the task).
     */
    fun createLoadTaskSnowman(onLoaded: (SpineObject?)-> Unit) : SpineLoadTask?{
        // Only the snowman.skel entry is read; the renderer comes from the landscape and the spine
        // manager from the arena.
        val spineLoadTask = SpineLoadTask(context.renderer, arena.spineManager, grandpaZipPath, "grandpa", arrayOf("snowman.skel"))

        // The callback is set before the task is returned, so it is in place before the caller can
        // start it. It checks the task's own state rather than any argument.
        spineLoadTask.onFinishCallbackFun = {
            if (!spineLoadTask.isCancelled && spineLoadTask.isSuccess) {
                onLoaded(spineLoadTask.spineObject)
            }
        }
        return spineLoadTask
    }

    /**
     * This works like the snowman loader but reads wood_log.skel, with the same cancellation and
     * success check before the object is passed on.
     */
    fun createLoadTaskWoodLog(onLoaded: (SpineObject?)-> Unit) : SpineLoadTask?{
        val spineLoadTask = SpineLoadTask(context.renderer, arena.spineManager, grandpaZipPath, "grandpa", arrayOf("wood_log.skel"))

        spineLoadTask.onFinishCallbackFun = {
            if (!spineLoadTask.isCancelled && spineLoadTask.isSuccess) {
                onLoaded(spineLoadTask.spineObject)
            }
        }
        return spineLoadTask
    }

    /**
     * Unlike the other loaders, this one declares a non-null task type. It sets the texture path
     * to "tree", as the tree-wind loader also does.
     */
    fun createLoadTaskTreeObjects(onLoaded: (SpineObject?)->Unit) : SpineLoadTask {
        val spineLoadTask = SpineLoadTask(context.renderer, arena.spineManager, grandpaZipPath, "grandpa", arrayOf("tree_objects.skel"))
        spineLoadTask.setTexturePath("tree")

        spineLoadTask.onFinishCallbackFun = {
            if (!spineLoadTask.isCancelled && spineLoadTask.isSuccess) {
                onLoaded(spineLoadTask.spineObject)

            }
        }
        return spineLoadTask
    }

    /**
     * This is the tree-objects loader with tree_wind.skel in place of tree_objects.skel and the
     * same "tree" texture path.
     */
    fun createLoadTaskTreeWind(onLoaded: (SpineObject?)-> Unit) : SpineLoadTask?{
        val spineLoadTask = SpineLoadTask(context.renderer, arena.spineManager, grandpaZipPath, "grandpa", arrayOf("tree_wind.skel"))
        spineLoadTask.setTexturePath("tree")

        spineLoadTask.onFinishCallbackFun = {
            if (!spineLoadTask.isCancelled && spineLoadTask.isSuccess) {
                onLoaded(spineLoadTask.spineObject)

            }
        }
        return spineLoadTask
    }

    /**
     * This loader reads well.skel with the default texture path; placeWell expects this kind of
     * object.
     */
    fun createLoadTaskWell(onLoaded: (SpineObject?)->Unit): SpineLoadTask? {
        val spineLoadTask = SpineLoadTask(context.renderer, arena.spineManager, grandpaZipPath, "grandpa", arrayOf("well.skel"))

        spineLoadTask.onFinishCallbackFun = {
            if (!spineLoadTask.isCancelled && spineLoadTask.isSuccess) {
                onLoaded(spineLoadTask.spineObject)

            }
        }
        return spineLoadTask
    }

    /**
     * A LoadListener is registered on the finish signal instead of a callback function, so
     * onLoaded receives a non-null SpineObject; a successful task with no object makes
     * checkNotNull throw inside the listener.
     */
    fun createLoadTaskDoor(onLoaded: (SpineObject)-> Unit): SpineLoadTask? {
        val spineLoadTask = SpineLoadTask(context.renderer, arena.spineManager, grandpaZipPath, "grandpa", arrayOf("door.skel"))
        spineLoadTask.onFinishSignal.add(LoadListener(spineLoadTask, onLoaded))

        return spineLoadTask
    }

    /**
     * The actor is always returned at once. onLoaded runs immediately if the actor is already
     * loaded, and otherwise when its load event fires. For example, a second call during a pending
     * load adds a listener to the same actor instead of building a new one.
     */
    fun getOrCreateSosiska(onLoaded: ((SkeletonActor) -> Unit)? = null): SkeletonActor {
        // Check if bench skeleton exists
        val existingBench = arena.benchSkeleton
        if (existingBench != null) {
            if (existingBench.isLoaded) {
                onLoaded?.invoke(existingBench)
                return existingBench
            } else {
                // Each waiting call adds its own listener, so every caller that came in during the
                // load is called back when the event fires.
                existingBench.loadedEvent.add {
                    onLoaded?.invoke(existingBench)
                }
                return existingBench
            }
        }

        // Here the actor is neither loaded nor attached yet; createSkeletonWithAtlas adds it to
        // the container only when the asynchronous load finishes.
        val benchSkeleton = createSkeletonWithAtlas(
            fileName = "grandpa",
            skeletonName = "sosiska",
            atlasName = "grandpa",
            defAnimation = "animation",
            scale = .78124994f,
            onLoaded = { onLoaded?.invoke(it) }
        )

        // The actor is stored before its load ends, so later calls find it and wait instead of
        // starting a second load.
        arena.benchSkeleton = benchSkeleton
        return benchSkeleton
    }

    /**
     * This follows the same lookup, wait and create steps as getOrCreateSosiska, but it keeps the
     * stick skeleton in arena.gateSkeleton.
     */
    fun getOrCreateStick(onLoaded: ((SkeletonActor) -> Unit)? = null): SkeletonActor {
        // Check if the skeleton exists
        val existingBench = arena.gateSkeleton
        if (existingBench != null) {
            if (existingBench.isLoaded) {
                onLoaded?.invoke(existingBench)
                return existingBench
            } else {
                existingBench.loadedEvent.add {
                    onLoaded?.invoke(existingBench)
                }
                return existingBench
            }
        }

        val createdBench = createSkeletonWithAtlas(
            fileName = "grandpa",
            skeletonName = "stick",
            atlasName = "grandpa",
            defAnimation = "animation",
            scale = .78124994f,
            onLoaded = { onLoaded?.invoke(it) }
        )

        arena.gateSkeleton = createdBench
        return createdBench
    }

    /**
     * onLoaded has no default here. This method stores the actor in arena.roofSkeleton only inside
     * the load callback, not right after creating it.
     */
    fun getOrCreateBucket(onLoaded: ((SkeletonActor) -> Unit)?): SkeletonActor {
        // Check if the skeleton exists
        val existingBench = arena.roofSkeleton
        if (existingBench != null) {
            if (existingBench.isLoaded) {
                onLoaded?.invoke(existingBench)
                return existingBench
            } else {
                existingBench.loadedEvent.add {
                    onLoaded?.invoke(existingBench)
                }
                return existingBench
            }
        }

        // This actor uses the grandma files at scale 1 with "empty" as its default animation. Its
        // load callback sets a 0.25 default mix, plays "empty" on track 0 without looping and
        // hides the actor before calling onLoaded.
        val createdBench = createSkeletonWithAtlas(
            fileName = "grandma",
            skeletonName = "bucket",
            atlasName = "grandma",
            defAnimation = "empty",
            scale = 1f,
            onLoaded = {
            arena.roofSkeleton = it
            it.spineObject.defaultMix = .25f
            it.spineObject.setAnimation(0, "empty", false)
            it.isVisible = false

                onLoaded?.invoke(it)
        })

        return createdBench
    }

    /**
     * This works like getOrCreateSosiska, with the cached actor kept in arena.fountainSkeleton.
     */
    fun getOrCreateWaterPluh(onLoaded: ((SkeletonActor) -> Unit)? = null): SkeletonActor {
        // Check if the skeleton exists
        val waterPluh = arena.fountainSkeleton
        if (waterPluh != null) {
            if (waterPluh.isLoaded) {
                onLoaded?.invoke(waterPluh)
                return waterPluh
            } else {
                waterPluh.loadedEvent.add {
                    onLoaded?.invoke(waterPluh)
                }
                return waterPluh
            }
        }

        val createdWaterPluh = createSkeletonWithAtlas(
            fileName = "grandpa",
            skeletonName = "water_pluh",
            atlasName = "grandpa",
            defAnimation = "animation",
            scale = .78124994f,
            onLoaded = { onLoaded?.invoke(it) }
        )

        arena.fountainSkeleton = createdWaterPluh
        return createdWaterPluh
    }

    /**
     * The actor is kept in arena.signSkeleton and built at a smaller scale than the other grandpa
     * parts.
     */
    fun getOrCreateWaterSplash(onLoaded: ((SkeletonActor) -> Unit)? = null): SkeletonActor {
        // Check if the skeleton exists
        val waterSplash = arena.signSkeleton
        if (waterSplash != null) {
            if (waterSplash.isLoaded) {
                onLoaded?.invoke(waterSplash)
                return waterSplash
            } else {
                waterSplash.loadedEvent.add {
                    onLoaded?.invoke(waterSplash)
                }
                return waterSplash
            }
        }

        val createdWaterSplash = createSkeletonWithAtlas(
            fileName = "grandpa",
            skeletonName = "water_splash",
            atlasName = "grandpa",
            defAnimation = "animation",
            scale = .23437499f,
            onLoaded = { onLoaded?.invoke(it) }
        )

        arena.signSkeleton = createdWaterSplash
        return createdWaterSplash
    }

    /**
     * This takes the nullable object from createLoadTaskSnowman's callback and does nothing when
     * it is null.
     */
    fun placeSnowman(snowmanObject: SpineObject?) {
        if (snowmanObject == null) {
            return
        }

        // The position is walk-path node 8 offset by 90 in x and -80 in y. The point's y becomes
        // depth (worldZ), plus 1, while worldY stays 0. For example, a node at (100, 500) gives
        // worldX 190 and worldZ 421.
        val point = arena.getWalkPath().getNode(8).position.add(Point2(90f, -80f))
        val snowman = ArenaActor(arena, snowmanObject)

        snowman.name = "snowman"
        snowman.setBoundsAnimation("idle")
        snowman.scale = .78124994f
        snowman.flipState = 1
        snowman.worldX = point.x
        snowman.worldY = 0f
        snowman.worldZ = point.y + 1
        // The bounds are copied once, after the bounds animation, scale, flip and position have
        // all been set.
        snowman.bounds.copyFrom(snowman.computeBounds())
        container.addChild(snowman)

        // Snowman only in winter
        snowman.isVisible = context.context.momentEvent.getSeasonId() == "winter"
        snowmanObject.setDefaultMix(0f)
        snowmanObject.setPlaying(true)
        // The shared idle animator starts its blink and look-around on the spine object after the
        // default mix is zeroed and playback is on.
        val animator = GrandpaSnowman.IdleAnimator
        animator.blink(snowmanObject)
        animator.lookAround(snowmanObject)
    }

    fun placeStump(stumpObj: SpineObject) {
        // The season id is used directly as the skin name, so the object must hold a skin for each
        // season id. setToSetupPose follows setSkin so the skin's attachments apply before the
        // looping animation starts.
        val skinName = context.context.momentEvent.getSeasonId()
        stumpObj.skeleton.setSkin(skinName)
        stumpObj.skeleton.setToSetupPose()
        stumpObj.state.setAnimation(0, "animation", true)
        // The stump sits exactly at walk-path node 35, with no offset and no flip.
        val point = arena.getWalkPath().getNode(35).position
        val stump = ArenaActor(arena, stumpObj)
        stump.setBoundsAnimation("animation")
        stump.name = "stump_spn"
        stump.scale = .78124994f
        stump.worldX = point.x
        stump.worldY = 0f
        stump.worldZ = point.y
        stump.bounds.copyFrom(stump.computeBounds())

        container.addChild(stump)
    }

    fun placeTreeObjects(spineObject: SpineObject): SkeletonActor {
        // This actor shares node 8 with the snowman and the tree wind. Its worldZ is one less than
        // the node's y, while the snowman's is offset upward.
        val point = arena.getWalkPath().getNode(8).position
        var treeObjects : ArenaActor? = null
        treeObjects = ArenaActor(arena, spineObject).also {
            it.name = "tree_objects"
            it.scale = .78124994f
            it.worldX = point.x
            it.worldY = 0f
            it.worldZ = point.y - 1
            it.bounds.copyFrom(it.computeBounds())
            container.addChild(it)

                it.isVisible = true
                spineObject.setDefaultMix(0f)
                spineObject.setPlaying(true)
            spineObject.useCulling = false
        }
        return treeObjects
    }



    /**
     * This returns the actor already added, visible and playing, with culling off on its spine
     * object.
     */
    fun placeTreeWind(spineObject: SpineObject): SkeletonActor {
        val point = arena.getWalkPath().getNode(8).position
        var treeWind : ArenaActor? = null
        treeWind = ArenaActor(arena, spineObject).also {
            it.name = "tree_wind"
            it.setBoundsAnimation("storm_leaf")
            it.scale = .78124994f
            // The actor is moved left of node 8 by VillageTree.offset times the projected scale,
            // which is read after the scale is set. For example, an offset of 100 with a projected
            // scale of 0.5 gives worldX equal to the node's x minus 50.
            it.worldX = point.x - VillageTree.offset * it.getProjectedScale()
            it.worldY = 0f
            it.worldZ = point.y - 1
            it.bounds.copyFrom(it.computeBounds())
            container.addChild(it)

                it.isVisible = true
                spineObject.setDefaultMix(0f)
                spineObject.setPlaying(true)
                spineObject.useCulling = false
        }
        return treeWind
    }

    fun placeWell(wellObj: SpineObject): SkeletonActor {
        val well : ArenaActor
        // As with the stump, the season id picks the skin, and the setup pose is reset before the
        // slot colour transform is set.
        val skinName = context.context.momentEvent.getSeasonId()
        wellObj.skeleton.setSkin(skinName)
        wellObj.skeleton.setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val point = arena.getWalkPath().getNode(33).position
        well = ArenaActor(arena, wellObj).also {
            it.name = "well_spn"
            it.setBoundsAnimation("animation")
            it.scale = .78124994f
            it.worldX = point.x
            it.worldY = 0f
            // The well sits at node 33, with two depth units added to the node's y.
            it.worldZ = point.y + 2
            it.bounds.copyFrom(it.computeBounds())

            container.addChild(it)
        }
        return well
    }

    /**
     * The file name also serves as the atlas folder. For example, createSkeleton("grandma",
     * "bucket", …) equals createSkeletonWithAtlas("grandma", "bucket", "grandma", …).
     */
    fun createSkeleton(fileName: String, skeletonName: String, defAnimation: String, scale : Float, onLoaded: (SkeletonActor) -> Unit = {}): SkeletonActor {
        return createSkeletonWithAtlas(fileName, skeletonName, fileName, defAnimation, scale, onLoaded)
    }

    fun createSkeletonWithAtlas(fileName: String, skeletonName: String, atlasName: String, defAnimation: String, scale : Float, onLoaded: (SkeletonActor) -> Unit = {}): SkeletonActor {
        // The actor starts hidden, and nothing in this method makes it visible again; that is left
        // to callers. Its name is the skeleton name, while skeletonName holds the file name.
        val actor : SkeletonActor = ArenaActor(arena = arena).also {
            it.isVisible = false
            it.name = skeletonName
            it.skeletonName = fileName
            it.atlasFolder = atlasName
            // The only atlas page set is "<skeletonName>.skel", for example "water_splash.skel".
            it.setAtlasPages(arrayOf("$skeletonName.skel"))
            it.setBoundsAnimation(defAnimation)
            it.scale = scale
            // Attach the actor once loaded, unless the arena is already gone
            it.loadAsync(onFinish = { _ -> if (!arena.isDisposed) {onLoaded(it); container.addChild(it)}})
        }

        return actor
    }

    /**
     * The listener keeps its task so that it can read the task's state; the event value passed to
     * onEvent is not inspected.
     */
    private class LoadListener(private val task : SpineLoadTask, private val onLoaded: (SpineObject)-> Unit) : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            onTaskFinished(value)
        }

        /**
         * Cancelled or failed tasks (a missing zip or entry fails one) are ignored; a success has
         * its spineObject.
         */
        private fun onTaskFinished(value: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            val spineObject = checkNotNull(task.spineObject)
            onLoaded.invoke(spineObject)
        }

    }

    companion object
}
