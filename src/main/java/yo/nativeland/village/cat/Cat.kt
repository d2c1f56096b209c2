/*
 * Defines the village cat actor. Its init block sets the skeleton, atlas, scale and run gait,
 * doLoaded picks the skin and scales the walk legs, and the two play methods start a script only
 * from loadAsync's callback. getAnimationOffset and getAnimationAngle give each clip a distance
 * and a speed profile. Their cut-off fractions agree (0.75 for walk/stop, 0.3 for run/stop), so
 * editing one means editing the other. Pose changes go through ChangePoseCommand, and the milk and
 * fishing scripts write the time fields.
 */
package yo.nativeland.village.cat

import kotlin.math.pow
import rs.core.log
import rs.core.util.StringUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.walk.WalkAnimation
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.VillageAnimal

class Cat(arena: ArenaLandscape) : VillageAnimal(arena) {
    var lastActionTime = 0L
    /**
     * Set to TimeUtil.now() when CatDrinkMilk finishes.
     */
    var lastMilkTime = 0L
    /**
     * Set when a fishing session starts; CatFishing waits 60 s after it before trying again.
     */
    var lastFishingTime = 0L

    /** The cat's running script when it is an arena script, else null. */
    val activeScript: ArenaScript?
        get() = script as? ArenaScript

    /**
     * True only when the running script is an ArenaScript that answers ACCEPT; any other result,
     * or no such script, rejects the request.
     */
    override fun acceptsActivity(request: String): Boolean {
        val scope = script
        return scope is ArenaScript && scope.findActivity(request) == ArenaResult.ACCEPT
    }

    override fun doLoaded() {
        val skeleton = spineObject.skeleton
        skeleton.setSkin("orange")

        run {
            val ws = defaultWalkState
            ws.reversed = true
            // Stride points scale with getProjectedScale(), like the run gait in init, so leg
            // placement follows the drawn size.
            ws.startPoint = LegPair(22.20f * getProjectedScale(), 24.30f * getProjectedScale())
            ws.endPoint = LegPair(37.10f * getProjectedScale())
        }
    }

    override fun doDispose() {
        super.doDispose()
        log("Cat.doDispose(), isDisposed=${isDisposed}, script=${script}")
    }

    /**
     * Runs a CatWanderScript that already has an idle action scheduled, once loadAsync calls back.
     */
    fun playTouchScript() {
        val cat = this
        loadAsync {
            val script = CatWanderScript()
            script.scheduleIdleAction()
            cat.runScript(script)
        }
    }

    /**
     * Like playTouchScript, but runs CatTestScene with nothing scheduled up front.
     */
    fun playIdleScript() {
        val cat = this
        loadAsync { _ ->
            val script = CatTestScene()
            cat.runScript(script)
        }

    }

    override fun getAnimationOffset(animName: String): Float {
        return when (animName) {
            "walk/stop" -> {
                // Falls back to end_left, then end_right, when the skeleton has no plain stop
                // clip. Distance uses walk speed times walkScale over the first 0.75 of the clip,
                // the same span in which getAnimationAngle keeps the cat moving.
                var anim = animName
                if (!spineObject.state.hasAnimation(anim)) anim = "walk/end_left"
                if (!spineObject.state.hasAnimation(anim)) anim = "walk/end_right"
                calcAnimDistance(anim, walkSpeed * walkScale, 0.75f)
            }
            "run/stop" -> {
                var anim = animName
                if (!spineObject.state.hasAnimation(anim)) anim = "run/end_left"
                if (!spineObject.state.hasAnimation(anim)) anim = "run/end_right"
                // Returns straight out of the function, with the same effect as the walk branch's
                // value, using runSpeed over the first 0.3 of the clip.
                return calcAnimDistance(anim, runSpeed, 0.3f)
            }
            else -> super.getAnimationOffset(animName)
        }
    }

    /**
     * Gives the cat's forward speed at a frame taken as 0..1, as the thresholds below assume.
     * Example: walk/start at frame 0.25 gives half the walk speed, since the square root of 0.25
     * is 0.5. Track overlays under walk/tracks never move the cat.
     */
    override fun getAnimationAngle(name: String, frame: Float): Float {
        if (name.startsWith("walk/tracks")) return 0f
        val speed = walkSpeed * walkScale;
        // run/to_walk eases with smoothstep f²(3−2f) under a cube root, from runSpeed at frame 0
        // to walk speed at frame 1. At frame 0.5 the smoothstep is 0.5 and its cube root about
        // 0.79, so the speed is already 79% of the way to walking.
        return when (name) {
            "walk/start" -> speed * frame.pow(0.5f)
            "walk/stop" -> if (frame < 0.75f) speed else 0f
            "run/to_walk" -> runSpeed + (speed - runSpeed) * (frame * frame * (3 - 2 * frame)).pow(1f / 3)
            "run/stop" -> if (frame < 0.30f) runSpeed else 0f
            "idle/shakes_off" -> if (frame > 0.75f) speed else 0f
            "idle/turn_back_and_back" -> if (frame > 0.8f) speed else 0f
            else -> super.getAnimationAngle(name, frame)
        }
    }

    /**
     * Pose changes become a ChangePoseCommand, which queues the needed transition clips.
     */
    override fun createPoseCommand(pose: AnimalPose): Command {
        return ChangePoseCommand(pose)
    }

    companion object {
        val sitIdleNames = StringUtil.makeNumbered("sit/idle_", 5, 1)

        val sitTracksPath = "sit/tracks"
        val sitHeadTrackPath = "$sitTracksPath/head"
        val sitTailTrackPath = "$sitTracksPath/tail"
        val restIdleNames = StringUtil.makeNumbered("lie/rest/idle_", 4, 1)
    }


    init {
        name = "cat"
        skeletonName = "cat"
        atlasFolder = "cat"
        setAtlasPages(arrayOf("cat.skel"))
        setBoundsAnimation("walk/default")
        flipState = 2
        scale = 0.32812497f

        pinned = true
        val strafePeriod = 60f
        strafeSpeed = strafePeriod
        // The run gait has its own clip, speed scale and leg points, scaled like the walk gait in
        // doLoaded.
        runWalkState = WalkParams().apply {
            animName = "run"
            speedScale = 6.7f

            startPoint = LegPair(19.26f * getProjectedScale())
            endPoint = LegPair(203.70f * getProjectedScale())
            reversed = true
        }
        // Keyed by (from, to) gait names: run to walk plays run/to_walk over its distance, and
        // walk to run plays run/from_walk.
        extraProperties = mapOf(
            Pair("run", "walk") to WalkAnimation(
                388.07f * getProjectedScale(),
                "run/to_walk",
            ),
            Pair("walk", "run") to WalkAnimation(
                106.30f * getProjectedScale(),
                "run/from_walk",
            ),
        )
        // Feeds the run branches of getAnimationOffset and getAnimationAngle.
        runSpeed = 400f
        directionLocked = true
    }

    /** A random free spot on the cat's level: x within a vacant stretch of it, z where the cat stands. */
    fun findRandomSpot(): Point2 = Point2(findRandomPosition().random(), worldZ)

    /** Marks the arena's second cat (cat2). */
    var secondary = false
}
