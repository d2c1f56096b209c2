/*
 * Defines a village dog actor on a Spine skeleton that layers extra tracks over its main
 * animation: track 0 carries the body animation, track 1 a tail track and track 2 a head track.
 * When track 0 starts a new non-queued animation, onTrackPlayed picks random tail and head tracks
 * and, based on the body animation's name, plays them, plays a head track timed against the
 * current move command, or clears tracks 1 and 2. getAnimationAngle gives piecewise speed profiles
 * for the transition animations, and getAnimationOffset sums the same breakpoints into distances.
 * The bone's position and level persist through the landscape info "bone" attribute, written by
 * the bone setter and read back in onLandscapeReady.
 */
package yo.nativeland.village.dog

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.core.util.StringArrayUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.walk.WalkAnimation
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.VillageAnimal
import yo.nativeland.village.commands.MoveActorCommand

class Dog(arena: ArenaLandscape) : VillageAnimal(arena) {
    var boneTime: Long = 0
    var lastInteractionTime = 0L
    var bone: BoneData? = null
    set(v) {
        // BoneData has no equals of its own, so this compares references: assigning a new BoneData
        // with the same x and level still rewrites the attribute. Assigning null stores a null
        // "bone" attribute.
        if (field == v) {
            return
        }
        field = v
        getLandscapeInfo().setAttribute("bone", v?.toJson())
    }
    /**
     * Read by onTrackPlayed, playHeadTrack and playHeadTrackWithListener to choose the happy tail
     * and head tracks.
     */
    private var happy = false

    /** Head tracks play over walks and runs only while allowed. */
    fun setAllowHead(allowed: Boolean) {
        walkEnabled = allowed
    }

    /** A fed dog is happy: it wags at full speed and plays the happy head tracks. */
    fun setFed(fed: Boolean) {
        happy = fed
    }

    enum class MouthType {
        NONE, BONE, SAUSAGE
    }

    /**
     * Values above 0.5 make all three head pickers choose "idle/tracks/head_stick".
     */
    private var stickAmount = 0f
    private var skinName: String = "dirt/summer"
    var walkEnabled = true
    var mouthType = MouthType.NONE
    private var flag1 = true

    /**
     * Set to false to hide the mouth slot.
     */
    var mouthVisible = true
    set(value) {
        // Skipping unchanged values avoids pushing a new color transform to the slot each time
        // onAfterShow sets it to true.
        if (field == value) return
        field = value
        val colorTransform = ColorUtil.createAlphaTransform(if (value) 1f else 0f)
        spineObject.setSlotColorTransform("mouth", colorTransform)

    }

    override fun doLoaded() {
        val stateData = spineObject.stateData
        // The events are keyed to positions within the chest and dino skull dig scenes, so
        // listeners on the state data receive them by name during those animations.
        stateData.addEvent("scene/digs/chest", 557, "chest_find")
        stateData.addEvent("scene/digs/chest", 900, "chest_key")
        stateData.addEvent("scene/digs/chest", 927, "chest_open")
        stateData.addEvent("scene/digs/chest", 1417, "chest_close")
        stateData.addEvent("scene/digs/chest", 1457, "chest_hide")

        val dinoEventData = spineObject.stateData
        dinoEventData.addEvent("scene/digs/dino_scull", 755, "skull_jaw_drop")
        dinoEventData.addEvent("scene/digs/dino_scull", 790, "bark")

        spineObject.stateData
        val defaultColor = arena.getBackgroundColor()
        // The shadow slot is tinted with the arena's background color so it matches the scene.
        spineObject.setSlotColorTransform("Shadow", ColorUtil.createColorTransform(defaultColor))

        val defaultWalkState = defaultWalkState
        defaultWalkState.reversed = true
        // The leg points are multiplied by getProjectedScale() so the walk stride matches the
        // dog's projected size; init scales the run points the same way.
        defaultWalkState.startPoint = LegPair(181.2f * getProjectedScale(), 175f * getProjectedScale())
        defaultWalkState.endPoint = LegPair(162f * getProjectedScale(), 144.6f * getProjectedScale())
    }

    override fun onLandscapeReady(landscapeInfo: LandscapeInfo) {
        // Reads back the object written by BoneData.toJson through the bone setter. Assigning bone
        // here makes the setter write the attribute again, because the new BoneData is never the
        // same reference as the old one.
        val boneData = landscapeInfo.getAttribute("bone") as JsonObject?
        if (boneData != null) {
            val x = JsonUtil.getFloat(boneData, "x")
            val arenaLandscape = villageArena.villageMap
            val levelName = JsonUtil.getString(boneData, "level") as String
            val levelId = arenaLandscape.levelIdFromString(levelName)
            bone = BoneData(x, levelId)
        }
    }

    override fun onAfterShow() {
        mouthVisible = true
        // BONE and SAUSAGE select their mouth attachments; any other type resets the mouth slot.
        // The skin is refreshed afterwards so a season change shows up on each show.
        when (mouthType) {
            MouthType.BONE -> spineObject.setAttachment("mouth", "bone_1")
            MouthType.SAUSAGE -> spineObject.setAttachment("mouth", "sosiska")
            else -> spineObject.setAttachment("mouth", "")
        }
        updateSkin()
    }

    override fun resetActivityState() {
        super.resetActivityState()
        // The mouth is cleared after the base reset, so a dog that starts a new activity carries
        // nothing.
        mouthType = MouthType.NONE
    }

    override fun getAnimationOffset(animName: String): Float {
        if (animName == "walk/end") {
            // The walk/end profile in getAnimationAngle holds walkSpeed until progress 0.96428573
            // and then falls to 0, so distance is the flat part (walkSpeed × 0.96428573) plus the
            // area of the final falling segment.
            val fullPr = walkSpeed * 0.96428573f +
                MathUtil.segmentArea(Point2(0.96428573f, walkSpeed), Point2(1f, 0.0f))
            // Picks the first name the state has, trying "walk/end", then "walk/end_left", then
            // "walk/end_right".
            val leftOrRightAnimName = if (spineObject.state.hasAnimation(animName)) animName else "walk/end_left"
            val anim = if (spineObject.state.hasAnimation(leftOrRightAnimName)) leftOrRightAnimName else "walk/end_right"
            // p turns the summed area back into a progress fraction of a full-speed run. For
            // example, if the final segment adds 0.5 × walkSpeed × 0.0357, p is about 0.982.
            val p = fullPr / walkSpeed
            val d = calcAnimDistance(anim, walkSpeed * walkScale, p)
            return d / 1.4f
        } else if (animName == "run/end") {
            // Mirrors the run/end profile: a segment from runSpeed down to walkSpeed over progress
            // 0 to 0.30555555, a flat walkSpeed stretch of length 0.5277778 (0.8333333 −
            // 0.30555555), then a fall to 0 from 0.8333333 to 1.
            var pr =
                MathUtil.segmentArea(Point2(0.0f, runSpeed), Point2(0.30555555f, walkSpeed)) + walkSpeed * 0.5277778f + MathUtil.segmentArea(
                    Point2(0.8333333f, walkSpeed),
                    Point2(1.0f, 0.0f)
                )
            val p = pr / runSpeed
            return calcAnimDistance(animName, runSpeed, p)
        } else return super.getAnimationOffset(animName)
    }

    override fun getAnimationAngle(name: String, f: Float): Float {
        // Progress is clamped to [0, 1] for every case below except
        // "entrance_script/turn_walking_start".
        val clamped = f.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> {
                val e = 4.0f
                // A fourth root makes the start ramp quickly. For example, progress 0.0625 gives
                // seg 0.5 and an angle of half walkSpeed.
                val seg = clamped.pow(1 / e)
                0f + (walkSpeed - 0.0f) * seg
            }
            "walk/end" -> let {
                // The angle stays at walkSpeed until the last 3.6% of progress. After that, seg 0
                // yields walkSpeed and seg 1 yields 0.
                if (clamped < 0.96428573f) {
                    return walkSpeed
                }
                val seg = rs.core.MathUtil.interpolate(clamped, 0.96428573f, 1f, 0f, 1f)
                walkSpeed + (0.0f - walkSpeed) * seg
            }
            "walk/stay" -> 0.0f
            "entrance_script/walking" -> 40.0f
            "run/end" -> let {
                // Before 0.8333333 the speed blends from runSpeed toward walkSpeed. After it, the
                // speed blends from walkSpeed down to 0.
                if (clamped < 0.8333333f) {
                    val seg = rs.core.MathUtil.interpolate(clamped, 0.0f, 0.30555555f, 0f, 1f)
                    runSpeed + (walkSpeed - runSpeed) * seg
                } else {
                    val seg = rs.core.MathUtil.interpolate(clamped, 0.8333333f, 1f, 0f, 1f)
                    walkSpeed + (0.0f - walkSpeed) * seg
                }
            }
            // uses the unclamped progress
            "entrance_script/turn_walking_start" -> (1 - f) * 40f
            "entrance_script/start_run" -> 40f
            "entrance_script/run" -> 40f
            "entrance_script/end_run" -> 40f
            "jump/default" -> let {
                val endBeginJumpSpeedRatio = 0.36363637f
                // checkNotNull throws IllegalStateException if track 0 has no entry. The speed
                // scales with that track's timeScale, so a faster jump also moves faster.
                val animSpeedScale = checkNotNull(animationTracks[0]).timeScale
                val animSpeedScaledScale = animSpeedScale
                (if (clamped < endBeginJumpSpeedRatio) runSpeed else walkSpeed) * animSpeedScaledScale

            }
            else -> super.getAnimationAngle(name, f)
        }
    }

    override fun createPoseCommand(pose: AnimalPose): Command {
        return DogChangePose(pose)
    }

    override fun onTrackPlayed(trackIndex: Int, data: AnimationData, trackEntry: SpineTrackEntry?) {
        val script = arenaScript()
        if (script == null) return

        // Reacts only to track 0. It proceeds when the entry is not the one currently stored on
        // track 0, or when track 2 has no head animation yet. Queued animations are ignored
        // entirely.
        if ((trackIndex == 0) && (!(trackEntry == animationTracks[0]) || !script.animationTracks.hasTrackAnimation(2))) {

            if (!data.queue) {
                // Removing listeners from tracks 1 and 2 first stops a head chain started by
                // playHeadTrackWithListener from re-triggering after the body animation changes.
                animationTracks[2]?.removeListener()
                animationTracks[1]?.removeListener()

                val defaultAngleMix = 0.2f
                // The Float is later applied as track 1's timeScale. A dog that is not happy
                // sometimes gets the happy tail at 0.4 to 0.6 speed.
                val tail: Pair<String, Float> = if (happy) {
                    "idle/tracks/tail_happy" to 1f
                } else {
                    listOf("idle/tracks/tail_1" to 1f,
                        "idle/tracks/tail_2" to 1f,
                        "idle/tracks/tail_happy" to 0.4f + Random.nextFloat() * 0.2f).random(Random)
                }
                // This head choice is used only by the transition branch below. The walk and run
                // branches pick their own head inside the helper methods.
                val head: Pair<String, Boolean> =
                    if (stickAmount > 0.5f) {
                        "idle/tracks/head_stick" to true
                    } else if (happy) {
                        listOf(
                                "idle/tracks/head_2" to false,
                                "idle/tracks/head_barks" to false,
                                "idle/tracks/head_breath" to false
                            )
                            .random(Random)
                    } else {
                        listOf("${script.arenaActor.activityType}/tracks/default_head" to false,
                            "idle/tracks/head_barks" to false).random(Random)
                    }
                // Steady walks chain head tracks through a listener. Run entries play a single
                // head track, and both helpers switch the tail off.
                if (trackNames[0] in setOf("run/run_walk", "walk/default", "walk/stay")) {
                    playHeadTrackWithListener(data.mix)
                } else if (trackNames[0] in setOf("run/walk_run", "run/default")) {
                    playHeadTrack(data.mix)
                } else if (trackNames[0] in setOf("walk/start", "walk/end", "run/start", "run/end", "run/from_walk", "run/to_walk")) {
                    // During walk and run transitions, a head track is added only while the stick
                    // head applies; otherwise the tracks are left as they are.
                    if (stickAmount > 0.5f) script.animationTracks.playTrackAnimation(
                        2,
                        AnimationData(head.first, head.second, false, data.reverse, 0f, data.mix)
                    )
                } else if (trackNames[0].startsWith("idle/") && !trackNames[0].startsWith("idle/new")) {
                    script.animationTracks.playTrackAnimation(
                        1,
                        AnimationData(
                            tail.first,
                            true,
                            false,
                            data.reverse,
                            0f,
                            data.mix
                        )
                    )
                    script.animationTracks.clearTrack(2, if (abs(data.mix).isFinite()) data.mix else 0.3f)
                    // This is applied after playTrackAnimation so it affects the tail entry just
                    // started on track 1.
                    animationTracks[1]?.timeScale = tail.second
                } else if (trackNames[0] == "jump/default") {
                    script.animationTracks.clearTrack(1, if (abs(data.mix).isFinite()) data.mix else defaultAngleMix)
                    // A jump replaces the tail with a fixed stick-carrying head.
                    script.animationTracks.playTrackAnimation(2, AnimationData("jump/default_head_stick", false, false))
                } else if (trackNames[0].startsWith("walk/turn")) {
                    script.animationTracks.clearTrack(1, if (abs(data.mix).isFinite()) data.mix else 0.35f)
                    script.animationTracks.clearTrack(2, if (abs(data.mix).isFinite()) data.mix else 0.35f)

                } else if (trackNames[0] == "run/turn") {
                    script.animationTracks.clearTrack(1, if (abs(data.mix).isFinite()) data.mix else 0.35f)
                    script.animationTracks.clearTrack(2, if (abs(data.mix).isFinite()) data.mix else 0.35f)
                } else {
                    // Every other body animation, including "idle/new" ones, keeps the tail but
                    // drops the head.
                    script.animationTracks.clearTrack(2, if (abs(data.mix).isFinite()) data.mix else 0.35f)
                }
            }
        }
    }

    override fun getDefaultTags(): Set<String> {
        // Adds dog-specific idle, sit, pose-change and dig animations to the base tags.
        return super.getDefaultTags() + setOf(
            "idle/sniffing",
            "sit/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "pose_change/stand_to_sit",
            "pose_change/sit_to_lie",
            "idle/digs_active",
            "idle/digs",
            "sit/howls_1",
            "idle/be_friends",
            "pose_change/sit_to_stand"
        )
    }

    override fun acceptsActivity(request: String): Boolean {
        val script = script
        // A null or non-arena script rejects every request; otherwise the script's findActivity
        // must return ACCEPT.
        return script is ArenaScript && script.findActivity(request) == ArenaResult.ACCEPT
    }

    fun startRoam() {
        // The roam script is built and its finish scheduled inside loadAsync, before runScript
        // starts it.
        loadAsync {
            val script = DogRoam()
            script.scheduleFinish()
            runScript(script)
        }
    }

    /** The dog's test scene (the arena's "test_dog"): it enters the road with debug logging on. */
    fun runTest() = startEnterRoad()

    fun startEnterRoad() {
        loadAsync {
            runScript(DogEnterRoad())
        }
    }

    private fun moveDuration(): Float {
        // The cast throws if the current script is not an ArenaScript. When the current command is
        // not a move, the result is 0, which makes both head helpers skip their head track unless
        // the track takes no time at all.
        val script = getCurrentScript() as ArenaScript
        val moveCommand = script.commandQueue.current as? MoveActorCommand ?: return 0f
        // The command returned by findCommand takes priority, and the current move command is the
        // fallback.
        return (script.commandQueue.findCommand(MoveActorCommand::class) as? MoveActorCommand
            ?: moveCommand).estimateTimeToFinish()
    }

    private fun arenaScript(): ArenaScript? {
        return script as? ArenaScript
    }

    private fun playHeadTrack(trackOffset: Float) {
        val script = arenaScript()
        if (script == null) return
        val head: Pair<String, Boolean> =
            if (stickAmount > 0.5f) {
                "idle/tracks/head_stick" to true
            } else if (happy) {
                headTrackNames.random(Random) to false
            } else {
                listOf("${script.arenaActor.activityType}/tracks/default_head" to false,
                    "idle/tracks/head_barks" to false).random(Random)
            }
        val animationDuration = moveDuration()
        // The on-screen duration of the head track is its length divided by its effective speed.
        // For example, 2 s at timeFactor 1 and speed 0.5 lasts 4 s, so the head plays only if the
        // move lasts longer than that.
        val animationSpeed = script.timeFactor * script.getAnimationSpeed(2, head.first)
        val trackDuration = spineObject.state.getAnimationDuration(head.first) / animationSpeed
        // A NaN move duration also allows the head track. walkEnabled, set through setAllowHead,
        // can block it.
        if ((animationDuration.isNaN() || animationDuration > trackDuration) && walkEnabled) {
            script.animationTracks.playTrackAnimation(
                2, AnimationData(head.first, head.second, false, false, 0f, trackOffset))
        } else {
            script.animationTracks.clearTrack(
                2, if (abs(trackOffset).isFinite()) trackOffset else 0.1f)
        }
        // The tail track is always faded out here, whether or not a head plays.
        script.animationTracks.clearTrack(1, 0.1f)
    }

    private fun playHeadTrackWithListener(trackOffset: Float = Float.NaN) {
        val script = arenaScript()
        if (script == null) return
        val head: Pair<String, Boolean> =
            if (stickAmount > 0.5f) {
                "idle/tracks/head_stick" to true
            } else if (happy) {
                headTrackNames.random(Random) to false
            } else {
                // A dog that is not happy cycles through the walk head tracks instead of the idle
                // ones.
                walkTrackNames.random(Random) to false
            }
        val animationDuration = moveDuration()
        val animationSpeed = script.timeFactor * script.getAnimationSpeed(2, head.first)
        val trackDuration = spineObject.state.getAnimationDuration(head.first) / animationSpeed
        // Unlike playHeadTrack, a NaN duration fails this comparison and skips the head. A move
        // shorter than one head track also leaves track 2 untouched.
        if ((animationDuration >= trackDuration) && walkEnabled) {
            script.animationTracks.playTrackAnimation(
                2, AnimationData(head.first, head.second, false, false, 0f, trackOffset)
            )?.setListener { _, eventType, _, _ ->
                if (eventType == 3) {
                    playHeadTrackWithListener()
                }
            }
        }
        script.animationTracks.clearTrack(1, 0.1f)
    }

    private fun updateSkin() {
        spineObject.skeleton.setSkin(
            if (getLandscape().getContext().momentEvent.getSeasonId() == "winter") "dirt/snow" else "dirt/summer")
    }

    init {
        // Bounds are measured from the walk animation.
        setBoundsAnimation("walk/default")
        name = "dog"
        skeletonName = "dog"
        atlasFolder = "dog"
        setAtlasPages(arrayOf("dog.skel"))
        flipState = 2
        scale = 0.09374999f
        pinned = true
        strafeSpeed = 100f
        // Run parameters: the leg points are scaled by projected size, just as doLoaded scales the
        // walk points.
        val s = WalkParams()
        s.animName = "run"
        s.speedScale = 6.7f
        s.startPoint = LegPair(1362.4f * getProjectedScale())
        s.endPoint = LegPair(2449.0f * getProjectedScale())
        s.reversed = true
        runWalkState = s
        // Keys are (from, to) gait pairs. Each maps to the transition animation and its scaled
        // distance, so run→walk uses "run/to_walk" and walk→run uses "run/from_walk".
        extraProperties = (
            mapOf(
                Pair("run", "walk") to WalkAnimation(2958.4f * getProjectedScale(), "run/to_walk"),
                Pair("walk", "run") to WalkAnimation(1344.8f * getProjectedScale(), "run/from_walk")
            )
        )
        directionLocked = true
    }

    /**
     * Holds the bone's floor position and level. toJson writes "x" and "level", which are the keys
     * onLandscapeReady reads back.
     */
    class BoneData(private val x: Float, val levelId: ArenaLevel.LevelId) {
        fun toJson(): JsonObject {
            val map = mutableMapOf<String, JsonElement>()
            JsonUtil.putFloat(map, "x", x)
            JsonUtil.putString(map, "level", levelId.asString)
            return JsonObject(map)
        }
    }

    companion object {
        private val digAnimNames = StringArrayUtil.generateNames("village/dog_dig_", 6, 1)
        private val winterDigAnimNames = StringArrayUtil.generateNames("village/dog_dig_winter_", 6, 1)
        /**
         * These are computed getters, so reading them after companion initialization is fine, even
         * though the backing arrays are declared further down.
         */
        val sitIdleAnims: Array<String>
            get() = sitIdleAnimNames
        val lieIdleAnims: Array<String>
            get() = lieIdleAnimNames
        val digAnims: Array<String>
            get() = digAnimNames
        val winterDigAnims: Array<String>
            get() = winterDigAnimNames

        /** The "snd" events of the dig scenes play one of these (the winter set in winter). */
        val sounds: Array<String>
            get() = digAnimNames
        /**
         * Returns the same summer dig names as digAnims; the winter names are available through
         * getWinterSounds.
         */
        val soundNames: Array<String>
            get() = digAnimNames
        fun getWinterSounds(): Array<String> = winterDigAnimNames

        private val sitIdleAnimNames = StringArrayUtil.generateNames("sit/idle_", 5, 1)
        private val lieIdleAnimNames = StringArrayUtil.generateNames("lie/on_paws/idle_", 4, 1)

        /**
         * Head tracks for walks when the dog is not happy; playHeadTrackWithListener picks one at
         * random on each step of its chain.
         */
        private val walkTrackNames = arrayOf(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track"
        )

        /**
         * Happy head tracks, chosen at random by both head helpers.
         */
        private val headTrackNames = arrayOf("idle/tracks/head_2",
            "idle/tracks/head_barks",
            "idle/tracks/head_breath")
    }
}
