/*
 * Drives a skiing grandpa who crosses the village scene off-viewport to off-viewport, on the road
 * or in the backyard. onEnterHook sets up inertia, the speed filter and event listeners, places
 * him with placeSki, and starts the first animation. Each think step sends him back the other way,
 * and after enough crossings he may exit. Movement comes from two sources: a base velocity set by
 * updateSpeed, and computeSpeed, which only pushes during push frames of the current animation.
 * Chained animation listeners play ski sounds and pick the next animation, and world events slow
 * him near the road.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.logMessage
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.map.VillageLevel.LevelId

class GrandpaSkiPart : GrandpaBase2("grandpa_ski"), EventDispatcher.Listener {
    /**
     * Set by a "beware_road" event and cleared only when a "tractor" disappears; while set,
     * computeSpeed halves the push speed of "ski/walk".
     */
    private var bewareRoad = false
    /**
     * Crossings counted by onThinkStep; once it reaches tickLimit, each further step has a 50%
     * chance of queuing an exit.
     */
    private var tickCount = 0
    private var tickLimit = 4

    private val animationNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    private var animationName = animationNames[0]

    /** "run_through" crosses the scene in a run, without the sport outfit. */
    private var runVariant: String? = null

    fun setRunVariant(value: String?) {
        runVariant = value
    }

    /** 1 sets the scene up in place, as a stage still does (flag 1, read by hasFlag). */
    var mode: Int
        get() = flagMask
        set(value) {
            flagMask = value
        }

    /**
     * Takes a direction index, not an angle. It converts the index for direction2 and the move
     * target, and uses the raw index for the starting X. The base velocity is refreshed last, so
     * it uses the new direction.
     */
    private fun placeSki(direction2: Int, levelId: LevelId) {
        this.direction2 = AngleUtil.directionFromIndex(direction2)
        arenaActor.level = levelId
        arenaActor.worldZ = arenaActor.levelData.offset
        actor.worldX = arenaActor.getOffViewportWorldX(direction2)
        addCommand(MoveSkiCommand(arenaActor.getOffViewportWorldX(AngleUtil.directionFromIndex(direction2))))
        updateSpeed()
    }

    /**
     * Base horizontal speed is cosine of direction times 0.25, scaled per animation. For example,
     * facing cosine 1 in "ski/push2" gives 0.25 * 12 = 3. Vertical velocity is zeroed, and an
     * unknown animation gives 0.
     */
    private fun updateSpeed() {
        val v = AngleUtil.cosine(direction2) * 0.5f * 0.5f
        cmdTransition.velocity.values[2] = 0f
        cmdTransition.velocity.values[0] = v * when(animationName) {
            "ski/walk" -> 4f
            "ski/walk2" -> 8f
            "ski/push2" -> 12f
            else -> 0f
        }
    }

    class MoveSkiCommand(private val targetX: Float) : Command() {
        override val name3: String
            get() = "moveSki(targetX=${targetX})"

        override fun setup() {
            state2.actor.isVisible = true
        }

        /**
         * Builds a unit vector along the facing direction and scales it by animation progress.
         * startOffset shifts it sideways, signed by the direction cosine. The command ends once
         * the actor is leaving the viewport along that vector.
         */
        override fun update2(dt: Float) {
            val v = Point2(AngleUtil.cosine(state2.actor.direction) * 1f, 0f)
            val targetPosition = v * state2.arenaActor.getAnimationProgress() + Point2(-v.y, v.x) * (state2.startOffset * AngleUtil.cosine(state2.direction2))
            state2.cmdTransition.update(targetPosition, state2.cmdTransition.duration, dt)
            if (state2.arenaActor.isLeavingViewport(v)) {
                finish2()
            }
        }

        /**
         * Hides the actor and zeroes all three velocity components before finishing, so no drift
         * carries over to the next placement.
         */
        override fun finish2() {
            state2.actor.isVisible = false
            state2.cmdTransition.velocity.values[0] = 0f
            state2.cmdTransition.velocity.values[1] = 0f
            state2.cmdTransition.velocity.values[2] = 0f
            super.finish2()
        }
    }

    /**
     * Only the "snd" event on track 5 makes a sound. An animation name outside the three known
     * ones throws instead of staying silent.
     */
    private fun playSound(trackIndex: Int, animationName: String, eventName: String) {
        if (trackIndex == 5 && eventName == "snd") {
            val soundFileName = when (animationName) {
                "ski/walk" -> "ski_short.ogg"
                "ski/walk2" -> "ski_long.ogg"
                "ski/push2" -> "ski_long.ogg"
                else -> error("Unexpected " + "name")
            }
            arenaActor.sound.playVillageSound(soundFileName, volume = 1f)
        }

    }

    /**
     * Gives the sideways offset only for "ski/walk". Track time 0.5 s (frame 15) yields -1.01 and
     * 1.2 s (frame 36) yields 0.99, while other times yield -0.01. With no entry on track 0 the
     * offset is 0.
     */
    override val startOffset: Float get() {
        val entry = spineObject.state.getCurrent(0) ?: return 0f
        val trackTime = entry.trackTime
        val name = entry.animationName
        if (name != "ski/walk") return super.startOffset
        // Frame ranges at 30 frames per second
        if (trackTime in (10 / 30f)..(21 / 30f)) return -1.01f
        if (trackTime in (32 / 30f)..(43 / 30f)) return 0.99f
        return -0.01f
    }

    override fun onThinkStep() {
        addDelay(RandomUtils.randomDelay(5000L, 15000L))
        // Reverses the crossing: a skier who ended at positive X restarts with index 2, otherwise
        // with index 1.
        placeSki(if (actor.worldX > 0) 2 else 1, pickSpawnLocation())
        tickCount++
        if (tickCount >= tickLimit && Random.nextFloat() < 0.5f) {
            addCommand(ExitCommand())
        }
    }

    private fun pickSpawnLocation(): LevelId {
        // Equal weights, so each level is picked about half the time.
        return WeightedRandom(*arrayOf(
            0.5f to LevelId.ROAD,
            0.5f to LevelId.BACKYARD
        )).next() as LevelId
    }

    override fun doDispose() {
        super.doDispose()
        eventDispatcher.removeListenerEverywhere(this)
    }

    fun handleEvent(e: EventDispatcher.Event) {
        if (debugLogging) logMessage("===${actor.name}.onEvent(${e.type})")
        when (e.type) {
            "beware_road" -> {
                bewareRoad = true
                // Drops the current track-0 listener so the old chain cannot re-pick an animation,
                // then forces four slow walk loops.
                arenaActor.animationTracks[0]?.removeListener()
                playAnimation("ski/walk", 4)
            }
            "disappear" -> {
                // checkNotNull throws if the event carries no source.
                if (checkNotNull(e.source).actor.name == "tractor") bewareRoad = false
            }
        }
    }

    override fun onEvent(e: Any) {
        handleEvent(e as EventDispatcher.Event)
    }

    override fun onEnterHook() {
        cmdTransition.inertia = SkeletonActor.InertiaMode.INERTIA
        this.arenaActor.rawSpeed = 0.5f
        this.arenaActor.enableColorTransform = false
        this.arenaActor.setAnimationFilter({ name, scale -> computeSpeed(this, name, scale) })
        // "run_through" clears the base outfit animation, and every other variant wears "sport2".
        this.human.baseAnimation = if (this.runVariant == "run_through") null else "sport2"
        animationTracks.clearTrack(2)
        if (this.runVariant == "run_through") {
            // "run_through" always starts with index 1 on the road and queues a FinishCommand
            // after the move.
            placeSki(1, LevelId.ROAD)
            addCommand(FinishCommand())
        }
        else {
            placeSki(AngleUtil.randomDirection(), pickSpawnLocation())
        }
        this.eventDispatcher.addListener("beware_road", this)
        this.eventDispatcher.addListener("disappear", this)
        chooseNextAnimation()

    }

    override fun canMove(): Boolean {
        return !weatherModel.hasPrecipitation() && momentKey == "winter"
    }

    private fun chooseNextAnimation() {
        // A random pick is drawn even for "run_through", then overridden. In that variant nothing
        // is played, so the move runs on base velocity alone.
        animationName = animationNames[random.nextInt(animationNames.size)]
        if (runVariant == "run_through") {
            animationName = "ski/push2"
            return
        }
        // nextInt(2, 5) excludes 5, so each pick loops 2 to 4 times.
        playAnimation(animationName, random.nextInt(2, 5))
    }

    private fun playAnimation(animationName: String, numberOfLoops: Int) {
        this.animationName = animationName
        // Queues numberOfLoops - 1 entries that only play sounds; the first passes false as the
        // last argument and later ones pass true. For 4 loops, that is 3 such entries plus the
        // final one below.
        repeat(numberOfLoops - 1) {
            checkNotNull(animationTracks.playAnimation(0, animationName, false, it > 0)).setListener {
                    state, trackIndex, entry, eventName -> onTrackEvent(this, animationName, state, trackIndex, entry, eventName)
            }
        }
        // Only this last entry re-chooses, which keeps a single animation chain running on track
        // 0.
        checkNotNull(animationTracks.playAnimation(0, animationName, false, true)).setListener {
                state, trackIndex, entry, eventName -> onTrackEventRechoose(this, animationName, state, trackIndex, entry, eventName)
        }
    }

    companion object {
        /**
         * Speed is nonzero only inside each animation's push frame windows, then halved. For
         * example, "ski/push2" at 0.2 s (frame 6) gives 12 * 0.5 = 6, and "ski/walk" with
         * bewareRoad gives 1. An unrecognised name gives NaN. It throws if track 0 has no current
         * entry.
         */
        private fun computeSpeed(y: GrandpaSkiPart, name: String, scale: Float): Float {
            val trackTime = checkNotNull(y.spineObject.state.getCurrent(0)).trackTime
            // Frame ranges of the push phases, at 30 frames per second
            val v = when (name) {
                "ski/push2" -> if (trackTime in (4 / 30f)..(13 / 30f) || trackTime in (48 / 30f)..(60 / 30f)) 12f else 0f
                "ski/walk2" -> if (trackTime in (4 / 30f)..(14 / 30f) || trackTime in (33 / 30f)..(44 / 30f)) 8f else 0f
                "ski/walk" -> if (trackTime in (10 / 30f)..(21 / 30f) || trackTime in (32 / 30f)..(46 / 30f)) {if (y.bewareRoad) 2f else 4f } else 0f
                else -> Float.NaN
            }

            return v * 0.5f
        }

        private fun onTrackEvent(
            y: GrandpaSkiPart,
            animationName: String,
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            y.playSound(trackIndex, animationName, eventName)
        }

        private fun onTrackEventRechoose(
            y: GrandpaSkiPart,
            animationName: String,
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            y.playSound(trackIndex, animationName, eventName)
            // The next animation is chosen only when the callback reports track index 3.
            if (trackIndex == 3) y.chooseNextAnimation()
        }

    }

}
