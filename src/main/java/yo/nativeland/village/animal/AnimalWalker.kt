/*
 * Moves a village animal through its arena levels by queuing movement commands and callbacks on
 * itself, and takes its level, direction and position from the animal it drives. Entry walks bring
 * the animal in from the side the script's direction2 points to, and the bench level in direction
 * 1 gets its own angled approach. Turn targets are picked at random among obstacles ahead of the
 * animal. Level changes happen offscreen through a delayed callback that sets direction, level and
 * position together. TurnCommand switches direction2 once its turn animation completes, and
 * ExitOffscreenScript chooses one of three exit routes.
 */
package yo.nativeland.village.animal

import yo.lib.mp.gl.landscape.arena.command.InertialMover
import kotlin.math.abs
import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.service.CrashReporter
import rs.lib.mp.geom.LineIntersection
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.VillageArena
import yo.nativeland.village.commands.ChangeGaitCommand
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.map.VillageLevel
import yo.nativeland.village.map.VillageMap

abstract class AnimalWalker(id: String) : ArenaScript(id) {

    /**
     * Set to true when an offscreen walk is scheduled and back to false only when its delayed
     * callback has placed the animal on the new level.
     */
    private var arriving = true

    val levelMap: VillageLevel
        get() = animal.villageLevel

    protected val levelEdge: Float
        get() = levelMap.getWalkMin(direction2)

    /** Runs [script] as this walker's sub-script. */
    fun startCommand(script: Script) = addScript(script)

    /**
     * Pins the actor at the level's depth just outside the viewport side, then queues a run to a
     * point 200 units short of the walk maximum. For example, with sign +1 and a max target of
     * 1200, targetX is 1000, and an actor at 950 outside the walk range is pulled back to 900 so
     * the run covers at least 100 units.
     */
    fun updateWalk() {
        if (!animal.isShown) {
            animal.showActor()
        }
        if (levelId == VillageLevel.LevelId.BENCH && direction2 == 1) {
            approachBench()
            return
        }
        val targetX = ArenaTarget(
                levelMap.getWalkMax(direction2),
                levelMap.offset
        ).targetX - 200f * AngleUtil.directionSign(direction2)
        val direction = AngleUtil.directionToSide(direction2)
        actor.worldZ = levelMap.offset
        actor.screenX = arenaView.getSideX(direction) - AngleUtil.directionSign(direction2) * actor.screenBounds.width / 2
        // If the actor is already beyond targetX in the travel direction, nothing is queued.
        if ((targetX - actor.worldX) * AngleUtil.directionSign(direction2) < 0) {
            return
        }
        if (actor.worldX < levelMap.walkRange.min || actor.worldX > levelMap.walkRange.max) {
            val d = targetX - actor.worldX
            if (d * AngleUtil.directionSign(direction2) < 100f) {
                actor.worldX = targetX - 100f * AngleUtil.directionSign(direction2)
            }
            addCommand(SetModeCommand("run"))
            addCommand(GoCommand(Point2(targetX, levelMap.offset)).apply {
                setWaitCycle(true)
                setAllowPause(false)
            })
            addCommand(ChangeGaitCommand("walk"))
        }
        // This queues behind any run commands above, and the actor position is read when the
        // callback runs, so the 200-unit walk starts from wherever the run ended.
        enqueueCallback {
            addCommand(SetModeCommand("walk"))
            addCommand(GoCommand(Point2(actor.worldX + AngleUtil.directionSign(direction2) * 200f, actor.worldZ)).apply {
                setWaitCycle(true)
                setAllowTurn(false)
            })
        }
    }

    val villageArena: VillageArena
        get() = arenaView as VillageArena

    val villageInfo: VillageMap
        get() = villageArena.villageMap

    val animal: VillageAnimal
        get() = arenaActor as VillageAnimal

    val levelId: ArenaLevel.LevelId
        get() = animal.level

    /**
     * Positive dx times the direction sign means the animal has crossed the edge moving forward:
     * sign +1, edge 300, worldX 350 gives 50, so the result is true.
     */
    protected fun isPastEdge(): Boolean {
        val edge = levelEdge
        val dx = animal.worldX - edge
        return dx * AngleUtil.directionSign(direction2) > 0
    }

    /**
     * Subclasses can override this to reject level changes, and findTurnTargets drops any obstacle
     * slot whose target level is rejected.
     */
    open fun isTransitionAllowed(from: ArenaLevel.LevelId, to: ArenaLevel.LevelId): Boolean {
        return true
    }

    // No turn animation is needed when both animations face nearly the same way
    override fun resolveAnimations(cur: String, next: String): Array<String>? {
        val curAngle = animal.getAngleByAnimation(cur)
        val nextAngle = animal.getAngleByAnimation(next)
        // An angle of 0 always forces the turn animation. Otherwise, 45 against 120 differs by 75
        // and skips the turn, while 30 against 150 plays it.
        if (curAngle != 0 && nextAngle != 0 && abs(curAngle - nextAngle) < 90) {
            return null
        }
        return arrayOf(arenaActor.activityType + "/turn")
    }

    /**
     * Blending is skipped after turn or walk transition animations, so the next animation starts
     * at once. For example, "walk/turn" ends in "turn" and returns 0.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur.substringAfterLast("/").contains("turn")) {
            return 0f
        }
        if (cur.startsWith("walk/transition/")) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * Maps each valid direction index to an obstacle that offers it for the animal's current
     * direction. When two obstacles offer the same direction, the later one in levelMap.obstacles
     * overwrites the earlier. A slot with no matching level part throws.
     */
    private fun findTurnTargets(): MutableMap<Int, ArenaTarget> {
        val result = mutableMapOf<Int, ArenaTarget>()
        for (obstacle in levelMap.obstacles) {
            val dx = obstacle.resolvePosition(arenaActor).first - actor.worldX
            // Obstacles behind the actor are skipped, and one exactly at the actor's x (dx 0) is
            // kept.
            if (AngleUtil.directionSign(actor.direction) * dx < 0) {
                continue
            }
            for (slot in obstacle.nodes) {
                val direction = slot.index
                if (!AngleUtil.directions.isValid(direction) || !slot.matchesDirection(animal.direction)) {
                    continue
                }
                val levelObj = animal.findLevelPart(direction)
                        ?: error("level not found, levelId=$levelId, vDirection=$direction")
                val from = levelId
                val to = levelObj.levelId
                if (isTransitionAllowed(from, to)) {
                    result[direction] = obstacle
                }
            }
        }
        return result
    }

    fun findTurnTargetsOrNull(): ArenaTarget? {
        val vDirectionMap = findTurnTargets()
        if (vDirectionMap.isEmpty()) return null
        val rand = Random
        // Picks one direction key uniformly at random and returns its obstacle, so an obstacle
        // that offers several directions is more likely to be chosen.
        val target = vDirectionMap.getValue(vDirectionMap.keys.elementAt(rand.nextInt(vDirectionMap.size)))
        return target
    }

    /**
     * The animal points at the script for as long as it runs, and the callback given to addScript
     * sets animScript back to null.
     */
    protected fun attachScript(script: ArenaScript) {
        animal.animScript = script
        addScript(script) { animal.animScript = null }
    }

    fun playPose(pose: AnimalPose) {
        val command = animal.getPoseCommand(pose)
        addCommand(command)
    }

    /**
     * Queues nothing unless the bench's off-viewport x is beyond 550. Otherwise the actor starts
     * on an off-view path toward (550, z): it starts at an intersection point when the off-view x
     * at depth 1400 is under 1000, or else at depth 1400 with a first leg to (1000, 1400).
     */
    private fun approachBench() {
        val z = villageInfo.benchLevel.offset
        val direction = AngleUtil.directionToSide(direction2)
        val targetX = arenaActor.getOffViewportWorldX(direction, z)
        if (targetX > 550f) {
            addCommand(SetModeCommand("run"))
            val p = arenaActor.getOffViewportWorldX(direction, 1400f)
            if (p < 1000f) {
                // need to find angled line intersection
                val point = LineIntersection.intersectionLines(z, 550f, 1000f, 1400f, targetX, p) ?: error("these lines must intersect")
                actor.worldX = point.first
                actor.worldZ = point.second
            } else {
                actor.worldX = arenaActor.getOffViewportWorldX(direction, 1400f)
                actor.worldZ = 1400f
                addCommand(GoCommand(Point2(1000f, 1400f)))
            }
            addCommand(GoCommand(Point2(550f, z)))
            addCommand(ChangeGaitCommand("walk"))
        }
    }

    /**
     * The delay comes from the animal's transition delay for the next level, with 30000 added when
     * the direction changes. For example, 5000 becomes 35000. The callback then sets direction,
     * level and an offscreen x on the side for that direction before calling onArrive.
     */
    fun addOffscreenWalking(nextLevelId: ArenaLevel.LevelId, nextDirection: Int, onArrive: (() -> Unit)? = null) {
        arriving = true
        var ms = animal.getTransitionDelay(nextLevelId)
        val vDirection = animal.direction
        var direction = vDirection
        if (nextDirection != vDirection) {
            ms += 30000
            direction = nextDirection
        }
        addDelayedCallback(ms) {
            animal.direction = direction
            animal.level = nextLevelId
            val x = animal.getOffViewportWorldX(AngleUtil.directionToSide(direction))
            animal.worldX = x
            arriving = false
            onArrive?.invoke()
        }
    }

    /**
     * Keeps the animal's current direction, so the extra delay for a direction change never
     * applies.
     */
    fun addOffscreenWalking(nextLevelId: ArenaLevel.LevelId, onArrive: (() -> Unit)? = null) {
        addOffscreenWalking(nextLevelId, animal.direction, onArrive)
    }

    /**
     * Fills an undefined level and a zero direction with random picks, then places the animal just
     * outside the viewport on the side its direction maps to.
     */
    fun prepareStart() {
        animal.showActor()
        if (animal.level == ArenaLevel.LevelId.undefined) {
            animal.level = villageInfo.pickRandomLevel().levelId
        }
        if (animal.direction == 0) {
            animal.direction = if (Random.nextBoolean()) 1 else 2
        }

        animal.worldX = animal.getOffViewportWorldX(AngleUtil.directionToSide(animal.direction))
    }

    /**
     * Plays the actor's turn animation, eases the mover toward zero meanwhile, and sets direction2
     * to turnDirection only when the animation completes.
     */
    inner class TurnCommand(private val turnDirection: Int) : Command() {

        private val label = "turn(" + AngleUtil.directions.describe(turnDirection) + ")"
        /** The script's mover (velocity eases to zero during the turn). */
        private val mover: InertialMover
            get() = cmdTransition

        var inPlace = false

        init {
            // Only directions 1 and 2 are valid; any other value fails with
            // IllegalArgumentException.
            require(turnDirection in listOf(1, 2))
        }

        private fun currentTurnAnimation(): String {
            return when {
                inPlace -> "turn_in_place"
                else -> "turn"
            }
        }

        override val name3: String
            get() = label

        override fun setup() {
            actor.isVisible = true
            when (turnDirection) {
                // When the script already faces turnDirection, the command finishes with no
                // animation.
                direction2 -> {
                    finish()
                    return
                }
            }
            var animationName = arenaActor.activityType + "/" + currentTurnAnimation()
            // If the current activity has no turn animation, startWalking runs first, and the name
            // is rebuilt because activityType is read again.
            if (!spineObject.state.hasAnimation(animationName)) {
                startWalking()
                animationName = arenaActor.activityType + "/" + currentTurnAnimation()
            }
            animationTracks.playTrackAnimation(0, AnimationData(animationName, false))
        }

        override fun update2(dt: Float) {
            mover.move(Vec3(0f), 4f, dt)
            val trackEntry = arenaActor.animationTracks[0]
            // With no track entry the error is reported and the command ends without changing
            // direction.
            if (trackEntry == null) {
                CrashReporter.recordException(IllegalStateException("Animation missing on track, actor.name=${actor.name}, animationName=${currentTurnAnimation()}"))
                finish()
                return
            }
            if (trackEntry.isComplete) {
                direction2 = turnDirection
                mover.velocity.values[0] = 0f
                mover.velocity.values[1] = 0f
                mover.velocity.values[2] = 0f
                // All three components are cleared first, then x is set to speedMultiplier times
                // the sign divided by scale. For example, 2, -1 and 0.5 give -4.
                mover.velocity.values[0] = speedMultiplier * AngleUtil.directionSign(direction2) / mover.scale
                if (arenaActor.activityType == "walk") {
                    mover.velocity.data[0] *= arenaActor.walkScale
                }
                finish()
            }
        }
    }

    class ExitOffscreenScript : ArenaScript("ExitOffscreen") {

        private val animal: VillageAnimal
            get() = actor as VillageAnimal
        private val levelMap: VillageLevel
            get() = animal.villageLevel

        /**
         * Every activity request gets PASS, so this script never takes one over.
         */
        override fun resolveActivity(activityId: String): ArenaResult {
            return ArenaResult.PASS
        }

        /**
         * An animal that is not direction-locked just keeps going; a locked one walks the bench
         * path when on the bench in direction 2, and otherwise runs off the level edge.
         */
        override fun onEnterHook() {
            if (!animal.directionLocked) {
                enqueueCallback { stopAndIdle(it) }
            } else if (direction2 == 2 && animal.level == VillageLevel.LevelId.BENCH) {
                walkOffscreenToEdge()
            } else {
                enqueueCallback { runOffEdge(it) }
            }
        }

        private fun stopAndIdle(it: Script) {
            arenaActor.getOffViewportWorldX(direction2)
            addCommand(GoCommand().apply { continuous = true })
        }

        /**
         * The edge is walkRange.min for direction 1 and max otherwise. For example, sign +1, edge
         * 800, off-view x 1100 and actor at 500 satisfy both checks, so the actor goes to 800
         * before finishExit runs.
         */
        private fun runOffEdge(it: Script) {
            val direction = AngleUtil.directionSign(direction2)
            val targetX = if (direction2 == 1) levelMap.walkRange.min else levelMap.walkRange.max
            val offX = arenaActor.getOffViewportWorldX(direction2)
            val x = actor.worldX
            val z = actor.worldZ
            if ((offX - targetX) * direction > 0 && direction * (targetX - x) > 0) {
                addCommand(GoCommand(Point2(targetX, z)).apply { continuous = true })
                addCommand(ChangeGaitCommand("run"))
            }
            enqueueCallback { finishExit(it) }
        }

        private fun finishExit(it: Script) {
            startRunning()
            addCommand(GoCommand().apply { continuous = true })
        }

        /**
         * Walks to the level's direction-2 minimum at the current depth, then heads for a point
         * 300 units deeper than the level offset. It ends at the intersection point when the
         * off-view x at that depth is under 1000, or at (1000, shoreZ) otherwise, before an
         * open-ended continuous go.
         */
        private fun walkOffscreenToEdge() {
            val minX = levelMap.getWalkMin(2)
            val z = actor.worldZ
            addCommand(SetModeCommand("walk"))
            addCommand(GoCommand(Point2(minX, z)).apply { continuous = true })
            val offR1 = arenaActor.getOffViewportWorldX(direction2, z)
            val shoreZ = levelMap.offset + 300f
            val offR2 = arenaActor.getOffViewportWorldX(direction2, shoreZ)
            if (offR2 < 1000f) {
                val shoreX = 1000f
                val cross = LineIntersection.intersectionLines(z, minX, shoreX, shoreZ, offR1, offR2)
                        ?: error("these lines must intersect")
                addCommand(GoCommand(Point2(cross.first, cross.second)).apply { continuous = true })
            } else {
                addCommand(GoCommand(Point2(1000f, shoreZ)).apply { continuous = true })
            }
            addCommand(GoCommand().apply { continuous = true })
        }
    }

    companion object
}
