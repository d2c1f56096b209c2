/*
 * Owns one lazily created skeleton actor for a milk bowl in the village arena and drives its
 * full_to_empty animation as a fill gauge. preload creates or reuses the bowl; once it has loaded,
 * preload places it beside walk-path node 2 and dispatches a persistent milk_bowl scene event.
 * dispose removes the bowl and marks that event done. setFillLevel and reset need placement to
 * have run first, because the animation track is only assigned there.
 */
package yo.nativeland.village

import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor

class MilkBowl(private val arena: VillageArena) {
    private var bowl: SkeletonActor? = null
    private var active = !true
    private var fillLevel = 1f
    private lateinit var fullToEmptyTrack:  SpineTrackEntry

    val isAttached: Boolean
        get() {
            // With no bowl, bowl?.parent is null, so let yields true and the result is false.
            return !bowl?.parent.let { it == null }
        }

    fun getOrCreateBowl(callback: ((Any?) -> Unit)? = null): SkeletonActor {
        var bowl = bowl
        // An existing bowl is reused: the callback runs now if the bowl has loaded, otherwise once
        // on its loaded event.
        if (bowl != null) {
            if (bowl.isLoaded) {
                callback?.invoke(bowl)
                return bowl
            }

            bowl.loadedEvent.once {
                callback?.invoke(bowl)
            }
            return bowl
        }
        bowl = ArenaActor(this.arena)
        bowl.name = "bowl"
        bowl.atlasFolder = "grandma"
        bowl.skeletonName = bowl.atlasFolder
        bowl.setAtlasPages(arrayOf(bowl.name + ".skel"))
        bowl.setBoundsAnimation("animation")
        bowl.scale = 0.78f
        this.bowl = bowl
        bowl.loadAsync {
            callback?.invoke(bowl)
        }
        return bowl
    }

    private fun placeBowl(bowl: SkeletonActor) {
        if (bowl.parent != null) {
            this.arena.container.removeChild(bowl)
        }
        val spine = bowl.spineObject
        spine.defaultMix = 0f
        this.fullToEmptyTrack = spine.setAnimation(0, "full_to_empty", false)
        // Stopping the track means only setFillLevel moves it, by setting its time.
        this.fullToEmptyTrack.stop()
        setFillLevel(1f)
        val position = arena.getWalkPath().getNode(2).position.copy().subtract(bowlSize)
        bowl.worldPositionXZ = position
        bowl.worldY = 2f
        bowl.isVisible = true
        this.arena.container.addChild(bowl)
        this.arena.sceneState.dispatch(EventDispatcher.Event("milk_bowl", null, isPersistent = true))
    }

    fun preload() {
        this.getOrCreateBowl {
            placeBowl(it as SkeletonActor)
        }
    }

    /** Fills the bowl up again. */
    fun reset() {
        setFillLevel(1f)
    }

    fun getHasMilk(): Boolean {
        return fillLevel > 0f
    }

    fun dispose() {
        bowl?.let { bowl ->
            if (bowl.parent != null) {
                arena.container.removeChild(bowl)
            }
            bowl.dispose()
            this.bowl = null
            arena.sceneState.markDone("milk_bowl")
        }
    }

    fun getFillLevel(): Float {
        return fillLevel
    }

    fun isActive(): Boolean {
        return active
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun setFillLevel(value: Float) {
        if (fillLevel == value) return
        // The early return compares the raw value, while the stored level is clamped to 0..1.
        fillLevel = min(1f, max(0f, value))

        val steps = 30
        // Track time snaps down to one of 30 steps. A level of 0.51 gives 30 × 0.49 = 14.7,
        // truncated to 14, so the time is 14/30 ≈ 0.467.
        fullToEmptyTrack.setTrackTime(
            (steps * (1f - fillLevel)).toInt() / steps.toFloat()
        )
    }

    companion object {
        private val bowlSize = Point2(43f, 55f)
        /**
         * 55 − 20 = 35, which both drinkOffsetZ and ZOffset return.
         */
        private val bowlTop = bowlSize.data[1] - 20f
        /** The cat drinks at node 2's z plus the bowl's top. */
        fun drinkOffsetZ() = bowlTop
        val ZOffset: Float
            get() = bowlTop
    }
}
