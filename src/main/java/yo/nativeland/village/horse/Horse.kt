/*
 * Defines the horse actor on top of the shared cattle behaviour: skeleton, atlas, scale and head
 * tracks are fixed at construction, and the companion holds gait settings and idle animation names
 * that HorseBase also uses for blend times. getAnimationAngle and getAnimationOffset supply speed
 * curves and distances for walk and run starts and ends, so movement matches the animation. Hoof
 * sounds are hooked to spine events on the movement track. Taps cycle the skin color only while
 * the horse is on stage. Scripts are started through loadAsync: a grazing wander or an
 * entering-the-scene script.
 */
package yo.nativeland.village.horse

import kotlin.math.pow
import kotlin.random.Random

import rs.core.random.RandomUtils
import rs.core.util.NameUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.nativeland.village.cattle.Cattle

/*
 * Village beast
 */
class Horse(arena: ArenaLandscape) : Cattle(arena) {
    companion object {
        private val SCALE_RANGE = 8.0f .. 12.0f
        private val HOOF_SOUNDS = NameUtil.createNames("hoof_", 7, 1)
        private val COLORS = arrayOf("grey", "black", "white", "brown")
        private val EAT_TRACKS = NameUtil.createNames("graze/tracks/head/eat_", 4, 1)
        private val EAT_UP_TRACKS = NameUtil.createNames("graze/tracks/head/eat_up_", 4, 1)
        private val TAIL_TRACKS = NameUtil.createNames("tracks/tail_", 4, 1)
        private val IDLE_ANIMATIONS = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",
            "tracks/kicks",
            "tracks/waving_mane",
        )

        /**
         * Configuration of gaits:
         * a) Name
         * b) Speed scale
         */
        private val GAITS: Array<WalkParams> = arrayOf(
            WalkParams().apply {
                animName = "run"
                speedScale = 2f
            },
            WalkParams().apply {
                animName = "canter"
                speedScale = 12f
            },
            WalkParams().apply {
                animName = "grot"
                speedScale = 2f
            }

        )
        /**
         * Returns null when no gait has that name; "canter" gives the gait with speed scale 12.
         */
        fun findGait(name: String) = GAITS.find { it.animName == name }

        /** names of animations to be used for idle script */
        fun getIdleNames() = Companion.IDLE_ANIMATIONS
    }

    override fun getAnimationAngle(name: String, progress: Float): Float {
        // Progress is clamped to [0, 1] before any curve is evaluated.
        val p = progress.coerceIn(0f, 1f)
        val walkPoints = walkSpeed * walkScale
        return when (name) {
            "run/end" -> {
                val v = rs.core.MathUtil.interpolate(p, 0.3f, 0.82f, 0f, 1f)
                val runSpeed = runSpeed
                // The speed is runSpeed times (1 - v^0.25), so it drops quickly early on; at v =
                // 0.5 about 16% of runSpeed is left.
                runSpeed + (0.0f - runSpeed) * v.pow(0.25f)
            }

            "walk/start" -> {
                // The speed rises as v^0.25, so at v = 0.5 the horse already moves at about 84% of
                // the scaled walk speed.
                0.0f + (walkPoints - 0.0f) * rs.core.MathUtil.interpolate(p, 0.125f, 0.6875f, 0f, 1f).pow(0.25f)
            }

            "walk/end" -> {
                // A linear decline from the scaled walk speed to 0 as the interpolated value goes
                // from 0 to 1.
                walkPoints + (0f - walkPoints) * rs.core.MathUtil.interpolate(p, 0.4f, 0.825f, 0f, 1f)
            }

            in setOf(IDLE_ANIMATIONS[0], IDLE_ANIMATIONS[1]) -> {// idle 2 walk
                // Both step idles move at a quarter of walkSpeed, without walkScale.
                walkSpeed * 0.25f
            }

            "run/from_walk" -> {
                // Quadratic blend: at p = 0.5 the speed is the walk speed plus a quarter of the
                // gap up to runSpeed.
                walkPoints + (runSpeed - walkPoints) * (p * p)
            }

            else -> super.getAnimationAngle(name, progress)
        }
    }

    override fun onTrackPlayed(trackIndex: Int, animationData: AnimationData, trackEntry: SpineTrackEntry?) {
        (script as? ArenaScript)?. let { script ->
            if (trackIndex == 0 && trackEntry != animationTracks[0]) {
                // The sound listener is placed on the current track-0 entry only for movement
                // animations starting with walk, run, grot or canter, and only when the script is
                // an ArenaScript.
                val currentWalkTrack = animationTracks[0]
                if (trackIndex == 0) {
                    val animName = animationData.name
                    if (currentWalkTrack != null && (animName.startsWith ("walk") || animName.startsWith ("run") || animName.startsWith ("grot") || animName.startsWith ("canter")))
                        currentWalkTrack.setListener { state, eventType, entry, eventName -> onSpineSound(script, state, eventType, entry, eventName) }
                }
            }
        }
    }

    /**
     * Secondary track names are the tail tracks.
     */
    override val trackNames2 = TAIL_TRACKS
    private var colorIndex = 0

    private val defaultTrack = 9
    private var speedSteps: Array<SpeedStep> = arrayOf(SpeedStep(0f, 0L), SpeedStep(0f, 0L))

    /**
     * Adds the two step idles, kicks and waving mane to the inherited tags, but not
     * head_pinching_grass.
     */
    override fun getDefaultTags() = super.getDefaultTags() + setOf(IDLE_ANIMATIONS[0], IDLE_ANIMATIONS[1], IDLE_ANIMATIONS[3], IDLE_ANIMATIONS[4])



    init {
        name = "horse"
        skeletonName = "horse"
        atlasFolder = "horse"
        setAtlasPages(arrayOf("horse.skel"))
        setDefaultSkin("grey")
        setBoundsAnimation("walk/default")
        flipState = 2
        scale = 0.124999985f
        pinned = true
        strafeSpeed = 120.0f
        headActivity.animGrazeHeadEat = EAT_TRACKS
        headActivity.animGrazeHeadEatUp = EAT_UP_TRACKS
    }

    override fun doLoaded() {
        // Every load resets the skin to grey, and the shadow attachment is tinted with the arena
        // background color.
        spineObject.skeleton.setSkin("grey")
        spineObject.setAttachmentColor("shadow_horse", arena.getBackgroundColor())
        val walkState = defaultWalkState
        walkState.reversed = true
        // Leg start and end points are scaled by the projected scale, so they follow the horse's
        // on-screen size.
        walkState.startPoint = LegPair(getProjectedScale() * 187.7f, getProjectedScale() * 593.1f)
        walkState.endPoint = LegPair(getProjectedScale() * 222.0f, getProjectedScale() * 221.5f)
    }

    override fun onAfterShow() {
        setHeadLowered(false)
    }

    override fun getAnimationOffset(name: String): Float {
        val f = walkSpeed * walkScale
        return when (name) {
            "walk/end" -> {

                val l = MathUtil.integrateSegment(Point2(0.4f, walkSpeed), Point2(0.825f, 0f)) / walkSpeed
                // If the skeleton has no animation with the requested name, walk/end_left is used;
                // if that is missing too, walk/end_right is used.
                val endAnimName = if (spineObject.state.hasAnimation(name)) name else "walk/end_left"
                val endAnimation = if (spineObject.state.hasAnimation(endAnimName)) endAnimName else "walk/end_right"
                calcAnimDistance(endAnimation, f, l) * 3f
            }

            "run/end" -> {
                val l = MathUtil.integrateSegment(Point2(.3f, runSpeed), Point2(.82f, 0f)) / runSpeed
                // Same fallback chain as walk/end, using run/end_left and then run/end_right.
                val endAnimName = if (spineObject.state.hasAnimation(name)) name else "run/end_left"
                val endAnimation = if (spineObject.state.hasAnimation(endAnimName)) endAnimName else "run/end_right"
                calcAnimDistance(endAnimation, runSpeed, l) * 1.6f
            }

            else -> super.getAnimationOffset(name)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap handler is registered only while the horse is on stage and is removed again in
        // doStageRemoved.
        onTap.add(this::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(this::onTap)
    }

    /** Switches to the next skin color on each tap */
    private fun onTap(event: TouchEvent) {
        // Pre-increment makes the first tap give index 1, "black"; the fourth tap wraps to index
        // 0, "grey".
        val index = ++colorIndex
        setSkin(COLORS[index % COLORS.size])
    }

    fun isNearTarget(): Boolean {
        // False when the script is not a HorseBase, has no controller, or the controller has no
        // target; otherwise true within 50 units on the XZ plane.
        val horseScript = script as? HorseBase ?: return false
        val target = horseScript.getController() ?: return false
        if (!target.hasTarget()) return false
        return target.getPosition(this).distanceTo(worldPositionXZ) < 50f
    }

    fun scheduleGrazeScript() {
        loadAsync {
            // The wander is put into its idle script before it runs, and only after the async load
            // finishes.
            val m = HorseWander()
            m.startIdleScript()
            runScript(m)
        }
    }

    private fun onSpineSound(script: ArenaScript, state: SpineAnimationState, eventType: Int, track: SpineTrackEntry, eventName: String) {
        when {
            (eventType == 5 && eventName == "snd") -> {
                Random.nextInt(7)
                val c = RandomUtils.requireRandomElement(HOOF_SOUNDS)
                script.arenaActor.sound.playVillageSound("$c.ogg")
            }
        }
    }

    fun schedulePastureScript() {
        loadAsync { _ ->
            runScript(HorseEnterScene())
        }
    }

    class SpeedStep(private var speed: Float, private var time: Long)
}
