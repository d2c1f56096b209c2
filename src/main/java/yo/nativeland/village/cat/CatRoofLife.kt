/*
 * Plays the cat's roof scene. onEnterHook places the cat by the bench and picks a number of idles
 * and one of three falls. onThinkStep then queues the idles, a turn, the chosen fall sequence and
 * a FinishCommand. Callbacks between animations move the cat, change its level and direction, and
 * hand it to a walk or an exit-offscreen script. pseudoZ holds fixed values while the cat is on
 * the roof and goes back to NaN afterwards. doDispose also restores the walk activity, so the
 * actor keeps no roof state.
 */
package yo.nativeland.village.cat

import yo.nativeland.village.map.VillageLevel
import rs.core.random.RandomUtils
import rs.core.util.StringArrayUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.map.VillageMap

class CatRoofLife() : CatBase("CatRoofLife") {
    private var loopCount = 0
    private var fallType = FallType.BACKYARD_FALL

    private fun toInterVariant(loc: String): String {
        // Appends "_inter" unless the current location reports isRussia. The suffix is also added
        // when no location info is available, so "scene/on_roof/down" becomes
        // "scene/on_roof/down_inter".
        return if (landscapeContext.context.locationState.getCurrentInfo()?.isRussia() == true) loc else loc + "_inter"
    }

    private fun setupBackyardFall(
        scene: CatRoofLife,
        it: Script
    ) {
        scene.cat.setAnimation("idle/default")
        scene.cat.level = VillageLevel.LevelId.BACKYARD
        scene.cat.worldX = 0f
        scene.cat.worldZ = scene.villageArena.villageMap.flock.offset
        // The direction is picked at random between 1 and 2.
        scene.cat.direction = if (kotlin.random.Random.nextBoolean()) 1 else 2
    }

    private fun resetPosition(
        scene: CatRoofLife,
        it: Script
    ) {
        scene.cat.worldX = 0f
        // Moves the cat back to x 0 on the bench plane before the chimney_black animation plays.
        scene.cat.worldZ = scene.villageArena.villageMap.benchLevel.offset
    }

    private fun landOnBench(
        scene: CatRoofLife,
        it: Script
    ) {
        scene.cat.level = VillageLevel.LevelId.BENCH
        // Starting from x 0, set by resetPosition, this puts the cat at x 350 facing direction 2.
        // An exit-offscreen script then walks it away.
        scene.cat.worldX += 350f
        scene.cat.direction = 2
        scene.cat.setAnimation("idle/default")
        scene.addScript(AnimalWalker.ExitOffscreenScript())
    }

    private fun clearPseudoZ(
        scene: CatRoofLife,
        it: Script
    ) {
        scene.cat.pseudoZ = Float.NaN
    }

    private fun startBenchWalk(
        scene: CatRoofLife,
        it: Script
    ) {
        scene.cat.setAnimation("idle/default")
        scene.cat.level = VillageLevel.LevelId.BENCH
        scene.cat.worldX = 15f
        scene.cat.worldZ = scene.villageArena.villageMap.benchLevel.offset
        scene.cat.direction = 2
        // The track 0 name is cleared and the activity switched to walk. GoCommand then targets
        // 100 units right of the current spot, from x 15 to x 115.
        scene.cat.trackNames[0] = ""
        scene.cat.activityType = "walk"
        scene.addCommand(GoCommand(scene.cat.worldPositionXZ.add(Point2(100f, 0f))))
    }

    override fun onThinkStep() {
        // loopCount is 0, 1 or 2, so at most two random idles come before the turn.
        for (i in 0 until loopCount) {
            val idleName = toInterVariant(RandomUtils.randomElement(idlePrefixes))
            addPlayAnimation(idleName)
        }
        addPlayAnimation(toInterVariant("scene/on_roof/turn_sit"))
        when (fallType) {
            FallType.BACKYARD_FALL -> {
                addPlayAnimation(toInterVariant("scene/on_roof/down"))
                enqueueCallback { setupBackyardFall(this, it) }
            }
            FallType.CHIMNEY_FALL -> {
                addPlayAnimation(toInterVariant("scene/on_roof/down_chimney"))
                // This name is used without the _inter suffix.
                addPlayAnimation("scene/on_roof/chimney_fall")
                // Pauses for 1000 ms before the cat is moved for the black chimney animation.
                addDelay(1000L)
                enqueueCallback { resetPosition(this, it) }
                addCommand(SimpleAnimationCommand("scene/on_roof/chimney_black"))
                enqueueCallback { landOnBench(this, it) }
            }
            FallType.BENCH_FALL -> {
                val verticalOffset = nav.getNode(34).position.copy().data[1]
                val failAnim = toInterVariant("scene/on_roof/fail")
                addCommand(
                    object : SimpleAnimationCommand(failAnim) {
                        override fun setup() {
                            super.setup()
                            // After frame 20 (at 30 fps) the cat is drawn in front of the bench
                            preUpdateAction = {
                                val entry: SpineTrackEntry = state2.arenaActor.trackEntries[0]
                                    ?: throw IllegalStateException("Required value was null.")
                                val frame = (entry.trackTime * 30).toInt()
                                if (frame > 20) {
                                    this@CatRoofLife.cat.pseudoZ = 1219f
                                }
                            }
                        }
                    }
                )
                // nextInt(1, 5) gives between 1 and 4 fail_idle repeats.
                val repeatCount = kotlin.random.Random.nextInt(1, 5)
                for (i in 0 until repeatCount) {
                    addPlayAnimation("scene/on_roof/fail_idle")
                }
                // pseudoZ is cleared before the final fall.
                enqueueCallback { clearPseudoZ(this, it) }
                addPlayAnimation("scene/on_roof/fall")
                enqueueCallback { startBenchWalk(this, it) }
            }
        }
        addCommand(FinishCommand())
    }

    override fun doDispose() {
        super.doDispose()
        // Restores the walk activity and clears pseudoZ even when the scene is disposed partway
        // through.
        cat.activityType = "walk"
        cat.pseudoZ = Float.NaN
    }

    override fun onEnterHook() {
        loopCount = kotlin.random.Random.nextInt(3)
        cat.activityType = "cat_roof"
        fallType = RandomUtils.randomElement(
                arrayOf(
                    FallType.CHIMNEY_FALL, FallType.BACKYARD_FALL, FallType.BENCH_FALL
                )
            )
        // Loading is started if needed, but this method does not wait for it.
        if (!cat.isLoaded) {
            cat.loadAsync()
        }
        cat.direction = 2
        cat.worldPositionXZ = Point2(15f, villageArena.villageMap.benchLevel.offset)
        // This value holds for the whole roof part. BENCH_FALL lowers it to 1219 and later clears
        // it.
        cat.pseudoZ = 1221f
        addPlayAnimation(toInterVariant("scene/on_roof/start"))
    }

    private enum class FallType {
        CHIMNEY_FALL, BACKYARD_FALL, BENCH_FALL
    }

    class CatRoofLifeFactory : BaseVillageActivity() {
        override fun createScript(): Script {
            return CatRoofLife()
        }

        init {
            // Registered for the backyard level at x 0, but disabled by default.
            this.level = VillageLevel.LevelId.BACKYARD
            this.targetX = 0.0f
            this.enabled = false
        }
    }

    companion object {
        private val idlePrefixes = StringArrayUtil.makeNames("scene/on_roof/idle_a", 2, 1)
    }
}
