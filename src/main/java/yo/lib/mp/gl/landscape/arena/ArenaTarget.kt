/*
 * Describes where an actor should stand and which way it should face. The place comes from a
 * nav-graph node plus offsets, from an explicit x and z, or from an x plus a level whose offset
 * supplies z. resolvePosition chooses the x and the facing, and resolveTargetZ chooses the depth.
 * resolvePoint joins the two, and applyTo writes the result onto the actor. The offsets array
 * holds one x shift per side, indexed by side minus one. A direction of 0 lets the actor approach
 * from either side.
 */
package yo.lib.mp.gl.landscape.arena

import kotlin.math.abs
import rs.core.AngleUtil
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaLevel.LevelId
import yo.lib.mp.gl.landscape.arena.walk.WalkTarget

open class ArenaTarget {
    var xOffset = 0f
    var zOffset = 0f
    var keepDirection = false
    var offsets: kotlin.Array<Float>? = null
    // 0 means any direction
    var direction = 0
    var immediate = false
    var stopOnArrive = false
    var mirrored = false
        protected set
    var enabled = true
    var level: LevelId = LevelId.undefined
    var nodeId = -1
    var targetX = Float.NaN
    var targetZ = Float.NaN
    var nodes: Array<TargetSlot> = emptyArray()
    val mode: WalkTarget = WalkTarget.AFTER_DST

    constructor()

    constructor(nodeId: Int) {
        this.nodeId = nodeId
    }

    constructor(x: Float, z: Float) {
        targetX = x
        targetZ = z
    }

    constructor(x: Float, levelId: LevelId) {
        targetX = x
        level = levelId
    }

    fun setOffset(value: Point2) {
        xOffset = value.data.get(0)
        zOffset = value.data.get(1)
    }

    /**
     * nodeId -1 means an explicit x, and check throws if targetX is NaN. For a node, only xOffset
     * is added here; the per-direction offset is added by callers.
     */
    private fun resolveBaseX(nav: NavGraph): Float {
        if (nodeId == -1) {
            check(!targetX.isNaN())
            return targetX
        }
        var x = nav.getNode(nodeId).position.data.get(0)
        x += xOffset
        return x
    }

    /**
     * With no offsets this returns 0. A dir that this target does not accept is replaced by the
     * target's own direction.
     */
    fun getOffsetForDirection(dir: Int): Float {
        val array = offsets ?: return 0f
        val userDir: Int = if (matchesDirection(dir)) dir else direction
        return array[AngleUtil.directionToSide(userDir) - 1]
    }

    /**
     * A target that carries only a level or a direction has no point.
     */
    fun hasTarget(): Boolean {
        return nodeId != -1 || !targetX.isNaN() || !targetZ.isNaN()
    }

    /**
     * The level is applied before the point, so the point's z from resolveTargetZ overrides the
     * level's offset. When there is no point, the facing changes only if the target fixes a
     * direction.
     */
    fun applyTo(actor: ArenaActor) {
        if (level != LevelId.undefined) {
            actor.level = level
        }
        if (hasTarget()) {
            val p = resolvePoint(actor)
            actor.worldPositionXZ = p.first
            actor.direction = p.second
            return
        }
        if (direction != 0) {
            actor.direction = direction
        }
    }

    /**
     * With a fixed direction, x is baseX plus that direction's offset. Without offsets, an actor
     * left of baseX gets 2 and otherwise 1. With offsets, the nearer of two spots wins: for baseX
     * 100, offsets [-20, 30] and an actor at 90, the spots are 80 (dir 2) and 130 (dir 1), and 90
     * is 10 from 80 against 40 from 130, giving (80, 2).
     */
    fun resolvePosition(actor: ArenaActor): Pair<Float, Int> {
        val actorX = actor.worldX
        val offsets: kotlin.Array<Float>? = offsets
        val baseX = resolveBaseX(actor.arena.getWalkPath())
        if (direction != 0) {
            return Pair(baseX + getOffsetForDirection(direction), direction)
        }
        if (offsets == null) {
            return Pair(
                baseX,
                if (actorX < baseX) 2 else 1
            )
        }
        val x0 = baseX + offsets[0]
        val x1 = baseX + offsets[1]
        val pair1 = Pair(x0, 2)
        val pair2 = Pair(x1, 1)
        return if (abs(actorX - x0) < abs(actorX - x1)) pair1 else pair2
    }

    /**
     * True when the target x, shifted by the offset for the actor's current direction, lies on the
     * side the actor's direction sign points to. A target at exactly the actor's x is not ahead.
     */
    fun isAhead(actor: ArenaActor): Boolean {
        val x = resolveXForDirection(actor.arena.getWalkPath(), actor.direction)
        return (x - actor.worldX) * AngleUtil.directionSign(actor.direction) > 0
    }

    fun matchesDirection(i: Int): Boolean {
        if (direction == 0) return true
        return i == direction
    }

    fun getPosition(actor: ArenaActor): Point2 {
        val resolution = resolvePoint(actor)
        return resolution.first
    }

    fun resolvePoint(actor: ArenaActor): Pair<Point2, Int> {
        val resolution = resolvePosition(actor)
        return Pair(
            Point2(resolution.first, resolveTargetZ(actor)),
            resolution.second
        )
    }

    fun resolveXForDirection(nav: NavGraph, dir: Int): Float {
        val baseX = if (nodeId == -1) {
            check(!targetX.isNaN())
            targetX
        } else {
            // As in resolveBaseX, xOffset is added here.
            nav.getNode(nodeId).position.data[0] + xOffset
        }
        val offset = getOffsetForDirection(dir)
        return baseX + offset
    }

    /**
     * A node's z is its position's second coordinate plus zOffset. An explicit targetZ must not be
     * NaN.
     */
    fun resolveZ(nav: NavGraph): Float {
        if (nodeId == -1) {
            check(!targetZ.isNaN())
            return targetZ
        }
        return nav.getNode(nodeId).position.data.get(1) + zOffset
    }

    fun getZ(actor: ArenaActor): Float = resolveTargetZ(actor)

    /**
     * The z comes from the first of these that is set: node, explicit z, the target's level, then
     * the actor's level. It throws if none is set. Target zOffset applies only to nodes.
     */
    fun resolveTargetZ(actor: ArenaActor): Float {
        if (nodeId != -1) return resolveZ(actor.arena.getWalkPath())
        if (!targetZ.isNaN()) return targetZ
        var levelId = level
        if (levelId == LevelId.undefined) {
            levelId = actor.level
        }
        if (levelId == LevelId.undefined) {
            error("No way to resolve z")
        }
        return actor.arena.getMap().getLevel(levelId).offset
    }

    override fun toString(): String {
        return "Target, nodeId=$nodeId, x=$targetX, z=$targetZ, levelId=${level.asString}, xOffset=$xOffset, zOffset=$zOffset"
    }

    /**
     * Uses the same any-or-equal rule as ArenaTarget.matchesDirection.
     */
    class TargetSlot(val index: Int, val direction: Int = 0) {
        fun matchesDirection(i: Int): Boolean {
            return direction == 0 || i == direction
        }
    }

    companion object {
        /**
         * Unlike resolveXForDirection, an explicit targetX is returned without any direction
         * offset. Only node targets add xOffset plus the offset for the actor's current direction.
         */
        fun computeTargetX(arenaActor: ArenaActor, target: ArenaTarget): Float {
            if (target.nodeId == -1) {
                check(!target.targetX.isNaN())
                return target.targetX
            } else {
                val node = arenaActor.arena.getWalkPath().getNode(target.nodeId)
                return node.position.data.get(0) + target.xOffset + target.getOffsetForDirection(
                    arenaActor.direction
                )
            }
        }
    }
}
