/*
 * Base for grandma's scripts: each script builds its own GrandmaScript animation controller. The
 * overrides change walk-start speed, hand tracks for walk endings, rotation animations, and mix
 * durations around the home-out tracks. When the second home-out track starts on track 0, a
 * listener sends its Spine events to onDirectionSynced, which sets the arena actor's direction
 * lock.
 */
package yo.nativeland.village.grandma

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.SpineAnimationController
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.grandma.tools.GrandmaHomeTracks
import yo.nativeland.village.human.ScriptHuman

abstract class GrandmaBase(id: String) : ScriptHuman(id) {
    /**
     * Each script instance owns one controller, built with this script.
     */
    private val actor2 = GrandmaScript(this)

    override val animationTracks: GrandmaScript
        get() = actor2

    /**
     * The cast throws ClassCastException if the actor is not a Grandma.
     */
    val grandma: Grandma
        get() = actor as Grandma

    override fun getAnimationSpeed(index: Int, name: String): Float {
        // "walk/start" plays at 0.75; every other name uses the superclass speed.
        return if (name == "walk/start") {
            0.75f
        } else super.getAnimationSpeed(index, name)
    }

    override fun getHandTrackName(baseAnim: String): String? {
        // Left and right walk endings map to matching carry hand tracks; other animations defer to
        // the superclass.
        return if (baseAnim == "walk/end_left") {
            "tracks/hand/end/hand_carry_left"
        } else if (baseAnim == "walk/end_right") {
            "tracks/hand/end/hand_carry_right"
        } else super.getHandTrackName(baseAnim)
    }

    override fun getRotationAnim(walkAnim: String, isStart: Boolean): String? {
        // Any walk name containing "milk/end" rotates with "rotation/0" at its start. Home-out
        // tracks use "rotation/0" at the start and no rotation at the end.
        if (walkAnim.contains("milk/end") && isStart) {
            return "rotation/0"
        }
        if (GrandmaHomeTracks.instance.homeOutTracks.contains(walkAnim)) {
            return if (isStart) {
                "rotation/0"
            } else null
        }
        return super.getRotationAnim(walkAnim, isStart)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Mixing from the second home-out track, or from either home-out carry hand track, takes
        // 0, so the next animation cuts in without blending.
        return if (cur != GrandmaHomeTracks.instance.homeOutTracks[1]
            && cur != "tracks/hand/home_out/hand_carry_right"
            && cur != "tracks/hand/home_out/hand_carry_left"
        ) {
            super.getMixDuration(cur, next)
        } else {
            0f
        }
    }

    inner class GrandmaScript(script: ArenaScript) : SpineAnimationController(script) {
        override fun playTrackAnimation(index: Int, data: AnimationData): SpineTrackEntry? {
            val entry = super.playTrackAnimation(index, data)
            // The listener is attached only for track 0 playing the second home-out track, and
            // only when an entry was returned.
            if (index == 0 && data.name == GrandmaHomeTracks.instance.homeOutTracks[1] && entry != null) {
                val grandma = this@GrandmaBase
                // Arguments arrive untyped and are cast; a mismatched type would throw
                // ClassCastException.
                entry.setListener { state: Any, eventIndex: Any, entry: Any, name: Any ->
                    onAnimEvent(
                        grandma,
                        state as SpineAnimationState,
                        eventIndex as Int,
                        entry as SpineTrackEntry,
                        name as String
                    )
                }
            }
            return entry
        }

        // Event type 2, or type 5 with the "flip" event, ends the direction sync
        private fun onAnimEvent(
            grandma: GrandmaBase,
            state: SpineAnimationState,
            eventIndex: Int,
            entry: SpineTrackEntry,
            name2: String
        ) {
            when (eventIndex) {
                2 -> grandma.onDirectionSynced(false)
                5 -> if (name2 == "flip") {
                    grandma.onDirectionSynced(false)
                }
            }
        }

    }


    /**
     * While the second home-out track plays, grandma's facing stays locked to it; its end or its
     * "flip" event frees it ([value] false).
     */
    fun onDirectionSynced(value: Boolean) {
        arenaActor.directionLocked = value
    }
}
