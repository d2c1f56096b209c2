/*
 * Sets up a winter sled pass for grandpa. On entry he is placed at a random walk-path node, then
 * snapped onto a two-node lane at either the left or the right screen edge. He is pushed 35 world
 * units further out and routed toward the opposite lane node. The pig skeleton loads
 * asynchronously into the arena container and plays idle, then a wave, then a looping idle. The
 * sled skeleton is attached with a random flip. Each think step queues FinishCommand, doFinish
 * clears the pig's tracks and removes its slot, and canMove allows movement only in winter without
 * precipitation.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.geom.LineSegment
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.RouteToNodeCommand

class GrandpaPigSledding : GrandpaBase2("grandpa_pig_sledding") {
    /**
     * Holds one name, which getAnimationName returns whatever value and flag it is given.
     */
    private val animations = arrayOf("sled/walk")
    /**
     * Node ids of the two lane ends. track() joins node 24 to node 22. A left-edge start routes to
     * the last node (22) and a right-edge start routes to the first (24).
     */
    private val lanes = arrayOf(24, 22)

    override fun onThinkStep() {
        addCommand(FinishCommand())
    }

    override fun doStart() {
        super.doStart()
        villageArena.pig.loadAsync { setupSled(it) }
    }

    override fun getAnimationName(value: Float, flag: Boolean): String? {
        return animations[0]
    }

    override fun doFinish() {
        super.doFinish()
        villageArena.pig.clearAllTracks()
        arenaActor.removeSkeletonFromSlot("pig")
    }

    override fun onEnterHook() {
        // Uses the inherited random source to pick one of seven nodes. refreshOffsets then moves
        // grandpa onto it before the edge placement.
        startNode = listOf(24, 5, 0, 23, 1, 21, 22).random(random)
        refreshOffsets()
        // nextInt(2) returns only 0 or 1, so the else branch is not reached by this draw.
        when (val startType = random.nextInt(2)) {
            0 -> {
                // Stage point (0, 0) is the left edge. The loop converts it into the actor
                // container's local x.
                val screenPoint = Point2(0f, 0f)
                // Refine the placement so the actor lands on the track at the screen edge
                for (i in 0 until 5) {
                    val worldPoint = Point2(actor.worldX, actor.worldZ)
                    val trackPoint = track().closestPoint(worldPoint)
                    // values()[1] is the second coordinate, world z, because track() is built from
                    // (x, z) node positions and the query point is (worldX, worldZ).
                    actor.worldZ = trackPoint.values()[1]
                    actor.screenX = actorContainer().globalToLocal(screenPoint).values()[0]
                }
                // Starting 35 units left of the left edge, he gets direction2 2 and routes to node
                // 22 with a (100, 0) offset.
                actor.worldX = actor.worldX - 35f
                direction2 = 2
                addCommand(RouteToNodeCommand(lanes.last(), Point2(100f, 0f), true))
            }
            1 -> {
                // The right edge is the renderer's width in stage coordinates. The mirrored start
                // also snaps to the lane five times.
                val screenPoint = Point2(arenaView.getContainer().requireStage().renderer.width.toFloat(), 0f)
                for (i in 0 until 5) {
                    val worldPoint = Point2(actor.worldX, actor.worldZ)
                    val trackPoint = track().closestPoint(worldPoint)
                    actor.worldZ = trackPoint.values()[1]
                    actor.screenX = actorContainer().globalToLocal(screenPoint).values()[0]
                }
                // Mirrors the left case: 35 units right of the edge, direction2 1, and a route to
                // node 24 with a (-100, 0) offset.
                actor.worldX = actor.worldX + 35f
                direction2 = 1
                addCommand(RouteToNodeCommand(lanes.first(), Point2(-100f, 0f), true))
            }
            else -> throw Exception("Unknown start type: $startType")
        }
        // flip is 1 or -1 with even odds and is passed as the fourth attachSkeleton argument,
        // tying the sled to villagePig.
        val flip = if (Random.nextFloat() < 0.5f) 1f else -1f
        attachments.attachSkeleton("sled", "sled", 1f, flip, 0f, 0f, 0f, -5f, 0f, 0f, false, villagePig)
        // Vec4(1f) gives an all-ones color transform for the "wite" slot.
        spineObject.setSlotColorTransform("wite", ColorUtil.createColorTransform(Vec4(1f)))
        spineObject.setUseCulling(false)
    }

    private fun setupSled(skeleton: SkeletonActor) {
        val parent = arenaView
        // The pig loads asynchronously, so the view may already be disposed when this runs. In
        // that case the pig is not added.
        if (parent.isDisposed) {
            return
        }
        parent.container.addChild(villageArena.pig)
        val spine = villageArena.pig.spineObject
        spine.isPlaying = true
        val skip = 3
        // Sets "sled/idle" three times: for i = 0 the fourth argument is false, and for i = 1 and
        // 2 it is true. The one-shot wave and the looping idle follow with the same flag true.
        for (i in 0 until skip) {
            spine.setAnimation(0, "sled/idle", false, i > 0)
        }
        spine.setAnimation(0, "sled/wave", false, true)
        spine.setAnimation(0, "sled/idle", true, true)
    }

    /**
     * Both conditions must hold. Any precipitation, or any moment other than "winter", blocks
     * movement.
     */
    override fun canMove(): Boolean = !weatherModel.hasPrecipitation() && momentKey == "winter"

    /** The walk-path node the pass starts from. */
    private var startNode = 0

    /** Puts grandpa on the start node, the origin of the sled's placement at the screen edge. */
    private fun refreshOffsets() = setPositionToNode(startNode)

    /** The sled's lane: the straight line (world x, z) between the two lane nodes. */
    private fun track(): LineSegment =
        LineSegment(nav.getNode(lanes[0]).position, nav.getNode(lanes[1]).position)

    /**
     * The same container is the target of globalToLocal in both edge placements.
     */
    private fun actorContainer() = arenaView.getContainer()

    companion object
}

/** The point of the segment nearest to [p]. */
private fun LineSegment.closestPoint(p: Point2): Point2 {
    // Projects p onto the segment: t = ((p - start) · d) / |d|², clamped to [0, 1]. A zero-length
    // segment returns start. For start (0, 0) and d = (10, 0), p = (4, 3) gives t = 0.4 and the
    // point (4, 0), while p = (15, 3) clamps to t = 1 and gives (10, 0).
    val lengthSquared = dx() * dx() + dy() * dy()
    val t = if (lengthSquared == 0f) 0f
    else (((p.data[0] - start.data[0]) * dx() + (p.data[1] - start.data[1]) * dy()) / lengthSquared).coerceIn(0f, 1f)
    return Point2(start.data[0] + dx() * t, start.data[1] + dy() * t)
}
