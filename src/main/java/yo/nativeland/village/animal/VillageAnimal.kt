package yo.nativeland.village.animal

import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.Level
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageArena
import yo.nativeland.village.map.VillageLevel
import yo.nativeland.village.map.VillageMap

/**
 * Base for village arena animals. Poses work only where a subclass overrides createPoseCommand.
 */
abstract class VillageAnimal(arena: ArenaLandscape) : ArenaActor(arena) {

    var animScript: ArenaScript? = null
    var live = false
    var pose = AnimalPose.STAND

    private var walkSpan: FloatRange? = null

    /**
     * The x span the animal walks in: its level's walkRange, unless a script has set another one
     * (as before picking a spot on a level it is not on yet).
     */
    var walkTarget: FloatRange
        get() = walkSpan ?: villageLevel.walkRange
        set(value) {
            walkSpan = value
        }

    /** A copy of [walkTarget]: callers shift it, which must not move the level's own range. */
    val walkRange: FloatRange
        get() = FloatRange(walkTarget.start, walkTarget.end)

    /** The walk span a script hands the animal ([walkTarget]). */
    var walkArea: FloatRange
        get() = walkTarget
        set(value) {
            walkTarget = value
        }

    /** A staying animal keeps its place (a scene holds it); a wander lets it go. */
    private var staying = false

    fun setStaying(value: Boolean) {
        staying = value
    }

    fun isStaying(): Boolean = staying

    /** Back to standing, as after a scene animation that left the animal in another pose. */
    fun resetPose() {
        pose = AnimalPose.STAND
    }

    /**
     * Back to a plain standing animal between activities: standing pose, no forced gait, no
     * animation script of its own.
     */
    fun resetState() {
        resetPose()
        setWalkOverride(null)
        animScript = null
    }

    /** Halts the walk where the animal stands: its script's mover keeps no velocity. */
    fun stopWalking() {
        (script as? ArenaScript)?.cmdTransition?.stop()
    }

    /** On the road an animal goes the road's whole way across: a walk there counts no steps. */
    fun hasFixedPath(): Boolean = level == VillageLevel.LevelId.ROAD


    init {
        turnRate = 1f
        strafeSpeed = 1f
        rawSpeed = 1f
        backSpeed = 1f
        walkSpeed = Float.NaN
        standDirection = 2
    }

    /** The speeds the run transitions blend between: the gait's walk speed and the run speed. */
    private val standAngle: Float
        get() = walkSpeed * walkScale
    private val runAngle: Float
        get() = runSpeed

    override fun getAnimationAngle(name: String, amount: Float): Float {
        // The stand angle is mirrored by directionSign before blending.
        val signStandAngle = directionSign * standAngle
        return when (name) {
            "run/from_walk" -> {
                // smoothstep interpolation
                signStandAngle + (runAngle - signStandAngle) * (amount * amount * (3f - amount * 2f))
            }
            "run/to_walk" -> {
                // Reverse of "run/from_walk": a smoothstep blend from runAngle back to the signed
                // stand angle. At amount 0.5 the weight is 0.5.
                val angle = runAngle
                angle + (signStandAngle - angle) * (amount * amount * (3f - amount * 2f))
            }
            else -> super.getAnimationAngle(name, amount)
        }
    }

    fun getPoseCommand(pose: AnimalPose): Command {
        return createPoseCommand(pose)
    }

    /**
     * Delay in ms. PORCH gives 0. The same level gives whole seconds from nextLong(1, 5) * 1000.
     * Otherwise it is the vertical gap / 0.1; a gap of 50 gives 500 ms.
     */
    fun getTransitionDelay(targetLevelId: ArenaLevel.LevelId): Long {
        return when {
            level == VillageLevel.LevelId.PORCH -> 0L

            level == targetLevelId -> {
                RandomUtils.nextLong(1L, 5L) * 1000L
            }

            else -> {
                val table = levelTable
                val nativeSpeed = 0.1f
                (java.lang.Math.abs(table.getLevel(targetLevelId).offset - table.getLevel(level).offset) / nativeSpeed).toLong()
            }
        }

    }

    /**
     * The default throws, so getPoseCommand fails for animals that don't override this.
     */
    protected open fun createPoseCommand(pose: AnimalPose): Command {
        throw IllegalStateException("Poses aren't supported by this animal")
    }

    /**
     * Calculates the distance an animation travels for the given duration and time scale.
     *
     * @param animName     name of the animation
     * @param durationMs   animation duration
     * @param timeScale    time scale
     */
    protected fun calcAnimDistance(animName: String, durationMs: Float, timeScale: Float): Float {
        // Gives 0 when the current script isn't an AnimalWalker.
        val walker = script as? AnimalWalker ?: return 0f
        val reserve = 0.5f
        val rawSpeed = spineObject.state.getAnimationDuration(animName) * walker.getAnimationSpeed(0, animName)
        check(rawSpeed > 1E-6f) {"probably animation $animName not found"}
        val animSpeed = rawSpeed + reserve
        // Worked example: durationMs 1000, animSpeed 2 and timeScale 1 give 1000. INERTIA scales
        // this to 1350.
        var result = durationMs * 0.5f * animSpeed * timeScale
        result = when (walker.cmdTransition.inertia) {
            SkeletonActor.InertiaMode.INERTIA -> result * 1.35f
            SkeletonActor.InertiaMode.NO_INERTIA -> result
        }
        return result
    }

    val villageLevel: VillageLevel
        get() = levelData as VillageLevel

    protected val villageArena: VillageArena
        get() = arena as VillageArena

    val villageLevelMap: VillageMap
        get() = levelTable as VillageMap

    fun findLevelPart(offset: Int): VillageLevel? {
        return Level.findNextLevel(villageLevelMap.levels, level, offset) as VillageLevel?
    }


    fun requireLevelPart(offset: Int): VillageLevel {
        // Throws IllegalStateException when no level exists at that offset.
        return checkNotNull(findLevelPart(offset))
    }

    override fun resetActivityState() {
        super.resetActivityState()
        directionLocked = true
        pose = AnimalPose.STAND
        // After a reset the animal is on PORCH, standing, with its direction locked.
        level = VillageLevel.LevelId.PORCH
        walkSpan = null
    }

    override fun resetStandDirection() {
        val trackName = trackNames[0]
        val entry = animationTracks[0]
        if (entry == null) {
            return
        }
        // position within the current animation loop, 0..1
        val k = entry.trackTime / entry.trackDuration % 1f
        val standDirection = when (trackName) {
            getActivityPath("default") -> if (k >= 0.3 && k < 0.6) 1 else 2
            getActivityPath("start"), getActivityPath("end") -> 2
            getActivityPath("start_left") -> 1
            getActivityPath("start_right"), getActivityPath("end_left") -> 2
            getActivityPath("end_right"), getActivityPath("turn") -> 1
            getActivityPath("run_walk"), "idle/default" -> 2
            else -> 2
        }
        // The table is written for direction 2. The other direction flips the result.
        this.standDirection = if (direction == 2) standDirection else AngleUtil.flipDirection(standDirection)
    }

    /**
     * Frame type 1 gives the midpoint 0.5; every other type gives 0.
     */
    override fun getFrameRatio(frameIndex: Int): Float {
        return when (toDirectionalAngle(frameIndex)) {
            0 -> 0f
            1 -> 0.5f
            else -> 0f
        }
    }

    override fun getDefaultTags(): Set<String> {
        // Tags the two run transitions whose angles are computed in getAnimationAngle.
        return super.getDefaultTags() + setOf("run/from_walk", "run/to_walk")
    }

    /**
     * Takes the animal off the screen where it stands, the reverse of showActor: it stops drawing and
     * animating, and its isShown flag drops, so the next walk shows it again.
     * Unlike resetActivityState it keeps its activity and is not suspended.
     */
    fun hideAnimal() {
        spineObject.setPlaying(false)
        isVisible = false
        isShown = false
    }

    companion object {
    }
}
