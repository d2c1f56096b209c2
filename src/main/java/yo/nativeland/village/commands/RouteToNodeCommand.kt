/*
 * Plans an actor's walk to a navigation node, or to one picked at random from a list, and turns it
 * into a queue of movement sub-commands. setup chooses the target. addRouteToNode2 snaps the actor
 * to a start node on its nearest edge, finds a node route, keeps only the nodes where the
 * on-screen direction changes, and ends with a final move. A last pass then reshapes that end for
 * stop animations and facing. The planned commands go into the shared state2 command queue: ahead
 * of what is already queued for a fixed target, and after it in random mode. The setters take
 * effect only if called before setup runs.
 */
package yo.nativeland.village.commands

import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.log
import rs.core.service.CrashReporter
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.human.ScriptHuman

open class RouteToNodeCommand : Command {
    /**
     * Target node; -1 selects random mode, where randomNodes supplies the candidates.
     */
    private val nodeIndex: Int
    /**
     * Added to the target node's position to get the final point of the route; null means no
     * offset.
     */
    private val offset: Point2?
    private val strict: Boolean

    companion object {
    }

    /**
     * Secondary constructor passes -1 here to select random mode.
     */
    constructor(nodeIndex: Int, offset: Point2? = null, strict: Boolean = false) {
        this.nodeIndex = nodeIndex
        this.offset = offset
        this.strict = strict
        this.myName = "routeToNode($nodeIndex, offset=$offset, exact=${this.exact}, stop=${this.stop}, alt=${this.alt})"
    }

    private var exact = false
    private var stop = false
    /**
     * 0 means no required facing; any other value asks for a final turn toward that side and,
     * together with alt, for direction-restricted routing.
     */
    private var side = 0
    private var alt = false
    private var randomNodes: Array<Int>? = null

    constructor(points: Array<Int>): this(-1) {
        this.randomNodes = points
    }

    override val name3: String get() {
        return this.myName
    }

    override fun setup() {
        // An actor that is not shown gets no route; the crash reporter records its name, target
        // node and script, and then the command finishes.
        if (!this.state2.arenaActor.isShown) {
            CrashReporter.setString("actor.name", this.state2.arenaActor.getName())
            CrashReporter.setString("dstNode", this.nodeIndex.toString())
            CrashReporter.setString("script.id", this.state2.scriptId)
            CrashReporter.recordMessage("Actor is not spawned")
            this.finish2()
            return
        }

        if (this.nodeIndex == -1) {
            // Random mode makes up to 1000 draws, repeats allowed, until one yields a non-zero
            // plan, which is appended after the commands already queued; if every draw fails, an
            // exception is recorded and the command just finishes.
            val rand = checkNotNull(this.randomNodes)
            var count = 1000
            do {
                if (addRouteToNode2(rand.random(), Point2(), false) != 0) {
                    finish2()
                    return
                }
            } while (--count != 0)
            CrashReporter.recordException(IllegalStateException("${state2.actor.getName()} can't find route to random node, skipped"))

        } else if (offset != null) {
            addRouteToNode2(this.nodeIndex, offset, true)
        } else {
            addRouteToNode2(this.nodeIndex, Point2(), true)
        }

        this.finish2()
    }

    /**
     * Sub-commands share this command's state2, so they act on the same actor.
     */
    private fun createNodeCommand(nodeIndex: Int): MoveActorCommand {
        val command = MoveActorCommand(nodeIndex)
        command.state2 = this.state2
        command.completeOnEnd = false
        command.forceFlip = true
        return command
    }

    /**
     * Only AnimalWalker and ScriptHuman states get a turn or a step; other state types add
     * nothing.
     */
    private fun addActorCommand(commandQueue:MutableList<Command>, side: Int) {
        val s = this.state2
        if (s is AnimalWalker) {
            commandQueue.add(s.TurnCommand(side))
        } else if (s is ScriptHuman) {
            commandQueue.add(s.HumanStep(side))
        }
    }

    private fun findPathByDirection(startNode: Int, finishNode: Int, side: Int):List<Int> {
        if (startNode == finishNode) return listOf()
        // only directions 1 and 2 restrict the neighbours of the finish node by their x position
        if (side != 1 && side != 2) return this.state2.nav.findNodeRoute(startNode, finishNode)
        // Collects the finish node's neighbours on the requested side, by x coordinate: left of it
        // for 1, right of it for 2.
        val finishPosition = this.state2.nav.getNode(finishNode).position
        val filter = LinkedHashSet<Int>()
        val nodeCount = this.state2.nav.edgeCount
        for (i in 0 until nodeCount) {
            val edge = this.state2.nav.getEdge(i) ?: continue
            if (edge.start != finishNode && edge.end != finishNode) continue
            val di = if (edge.start == finishNode) edge.end else edge.start
            val dirLeft = this.state2.nav.getNode(di).position.coords()[0] < finishPosition.coords()[0]
            if (dirLeft && side == 1 || !dirLeft && side == 2) {
                filter.add(di)
            }
        }
        // The most horizontal approach is tried first, by the absolute x of the unit vector toward
        // the finish node: a neighbour straight to the left (1) comes before a diagonal one (about
        // 0.71).
        val filterNodes = filter.sortedByDescending { Math.abs(finishPosition.minus(this.state2.nav.getNode(it).position).normalized().coords()[0]) }
        for (sn in filterNodes) {
            // For each candidate, a route to it is searched on a filtered graph and the finish
            // node is appended; if no candidate works, the plain route is used.
            val filtered = this.state2.nav.filtered(mapOf(sn to finishNode))
            val fr = filtered.findNodeRoute(startNode, sn)
            if (fr.isNotEmpty()) return fr + finishNode
        }
        return this.state2.nav.findNodeRoute(startNode, finishNode)
    }

    private fun findRoute(startNode: Int, finishNode: Int): List<Int> {
        if (this.side == 0) {
            return this.state2.nav.findNodeRoute(startNode, finishNode)
        }
        // The stored side goes through AngleUtil.sideToAngle before being matched against 1 and 2.
        return findPathByDirection(startNode, finishNode, AngleUtil.sideToAngle(this.side))
    }

    /**
     * Returns the number of planned path nodes. It returns 0 when there is no nearest edge, or
     * when there is no route and the actor is already within 10 units of the target; random mode
     * treats 0 as a failed draw.
     */
    private fun addRouteToNode2(finishNode: Int, offset: Point2, isSourcesCommand: Boolean): Int {
        val nav = this.state2.nav
        val worldPosition = this.state2.positionRelativeToOrigin
        // A NaN position would spoil every distance below, so it fails at once.
        if (worldPosition.x.isNaN() || worldPosition.y.isNaN()) {
            throw IllegalStateException("worldPosition is broken, worldPosition=${worldPosition}")
        }
        val edge = nav.nearestEdge(worldPosition) ?: return 0
        val nodePosition = nav.getNode(finishNode).position.plus(offset)
        val finishNodeDirection = worldPosition.minus(nodePosition)
        val v1 = worldPosition.minus(nav.getNode(edge.start).position)
        val e1 = v1.data[0] * finishNodeDirection.data[0] + v1.data[1] * finishNodeDirection.data[1]
        val v2 = worldPosition.minus(nav.getNode(edge.end).position)
        val e2 = v2.data[0] * finishNodeDirection.data[0] + v2.data[1] * finishNodeDirection.data[1]
        val distToFirstIn = v1.data[0] * v1.data[0] + v1.data[1] * v1.data[1]
        val distToSecondIn = v2.data[0] * v2.data[0] + v2.data[1] * v2.data[1]
        // Within 10 units (squared 100) of an edge end, the actor starts from that end. e1 and e2
        // dot the vectors from each end to the actor with the vector from the target to the actor;
        // a positive value means that end lies toward the target. Example: actor (0,0), ends
        // (-20,0) and (20,0), target (50,0) give e1 = -1000 and e2 = 1000, so the start node is
        // (20,0).
        val startNode = if (distToFirstIn <= 100f) {
            edge.start
        } else if (distToSecondIn <= 100f) {
            edge.end
        } else if (Math.signum(e1) == Math.signum(e2)) {
            // worldPosition on the side of the edge
            val d1 = nodePosition.minus(nav.getNode(edge.start).position).let { it.data[0] * it.data[0] + it.data[1] * it.data[1] }
            val d2 = nodePosition.minus(nav.getNode(edge.end).position).let { it.data[0] * it.data[0] + it.data[1] * it.data[1] }
            if (d1 < d2) edge.start else edge.end
        } else if (Math.signum(e1) > 0f) {
            edge.start
        } else {
            edge.end
        }

        // Direction-restricted routing is used only when alt is set and side is nonzero.
        var nodePath = if (this.alt && this.side != 0) {
            findRoute(startNode, finishNode)
        } else {
            nav.findNodeRoute(startNode, finishNode)
        }

        // build the route
        val commandQueue = ArrayList<Command>()
        if (nodePath.isNotEmpty()) {
            // find first node if it is close enough
            val firstNodeDirection = worldPosition.minus(nav.getNode(nodePath[0]).position)
            // If the actor is within 10 units of the first path node, that node counts as reached:
            // the loop starts at index 1 and measures from the node instead of the actor.
            val firstNodeFixed = if (Math.sqrt((firstNodeDirection.data[0] * firstNodeDirection.data[0] + firstNodeDirection.data[1] * firstNodeDirection.data[1]).toDouble()).toFloat() > 10f) 0 else 1
            val size = nodePath.size

            // search for the node to break the route on
            var p0 = this.state2.arenaActor.worldPositionXZ
            var a1 = -1

            var prev: Int = if (nodePath.isNotEmpty()) nodePath[0] else -1
            var prevPosition: Point2? = null

            if (firstNodeFixed == 1) {
                p0 = nav.getNode(prev).position
            }

            // Each step compares the screen direction of the current segment with that of the
            // previous one, so straight runs collapse and only corner nodes get a
            // MoveActorCommand.
            for (i in firstNodeFixed until size) {
                val isFinish = i == nodePath.size - 1
                val node = nodePath[i]
                var p1 = nav.getNode(node).position

                if (isFinish) {
                    p1 = p1.plus(offset)
                }

                val a = this.state2.arenaView.angleBetween(p0, p1)

                // the direction changes at the previous node
                if (a1 != -1 && a != a1) {
                    val c = this.createNodeCommand(prev)
                    c.worldPositioned = true
                    commandQueue.add(c)
                    val isGrandpa = this.state2.actor is GrandpaActor
                    log("route commit to node=${prev}, prevAngle=${a1}, nextAngle=${a}")
                }

                // the last route point
                if (isFinish) {
                    // A horizontal final segment becomes a GoCommand to the offset point; any
                    // other becomes a world-positioned move to the node.
                    val horizontalMove = ArenaDirections.isHorizontal(a)
                    val command = if (horizontalMove) {
                        val goCommand = GoCommand(p1)
                        goCommand.exact = exact
                        goCommand.setStopAtEnd(stop)
                        goCommand
                    } else {
                        val moveCommand = createNodeCommand(node)
                        moveCommand.stopTracksOnExit = stop
                        moveCommand.worldPositioned = true
                        moveCommand
                    }
                    commandQueue.add(command)
                }

                if (prev != -1) {
                    prevPosition = nav.getNode(prev).position
                }
                // After each step, p0 and a1 describe the segment just walked, for the comparison
                // in the next step.
                p0 = nav.getNode(node).position
                if (prevPosition != null) {
                    a1 = this.state2.arenaView.angleBetween(prevPosition, p0)
                }
                prev = node
            }

            if (CoreConfig.debug && (this.state2.debugLogging || this.state2.arenaActor.trackDebug)) {
                log("===${this.state2.actor.getName()}.addRouteToNode($startNode->$finishNode) size:${nodePath.size}")
                for (i in firstNodeFixed until nodePath.size) {
                    log("===    $i) ${nodePath[i]}")
                }
            }
        } else {
            // With no node route, a direct move to the offset target is queued if the actor is
            // more than 10 units away, and the plan then counts as one node.
            val directionToNode = worldPosition.minus(nodePosition)
            val distToNode = Math.sqrt((directionToNode.data[0] * directionToNode.data[0] + directionToNode.data[1] * directionToNode.data[1]).toDouble()).toFloat()
            if (distToNode > 10f) {
                val command = this.createNodeCommand(finishNode)
                command.offset = offset
                commandQueue.add(command)
                if (CoreConfig.debug && (this.state2.debugLogging || this.state2.arenaActor.trackDebug)) {
                    log("===${this.state2.actor.getName()}.addRouteToNode($finishNode) size:${nodePath.size}")
                    log("===    0) $finishNode")
                }
                nodePath = listOf(finishNode)
            }
        }

        run {
            // adjust the end of the route for stopping and turning
            val command0 = if (commandQueue.size > 1) commandQueue[commandQueue.size - 2] as? MoveActorCommand else null
            val command1 = commandQueue.lastOrNull() as? MoveActorCommand
            var canFlip = this.side != 0
            var destinationPoint = Point2()
            var directionVector = Point2()
            var lastNodeIndex = -1
            var horizontal = false
            if (command1 != null) {
                val startPosition = command0?.destination ?: this.state2.positionRelativeToOrigin
                lastNodeIndex = command1.finishNodeIndex
                destinationPoint = command1.destination!!
                directionVector = destinationPoint.minus(startPosition)
                val vector = this.state2.getImageSpaceDelta(startPosition, destinationPoint)
                val normalizedDirection = vector.normalized()
                // acos of the absolute unit x gives the leg's angle from horizontal in degrees,
                // and up to 20 counts as horizontal; for example (10,3) has x of about 0.958,
                // which gives about 16.7 degrees.
                val angle = Math.acos(Math.abs(normalizedDirection.coords()[0]).toDouble()).toFloat() * MathUtil.DEGREES_PER_RADIAN
                horizontal = Math.abs(angle) <= 20
                val side = AngleUtil.sideOf(vector.data[0])
                // A turn is needed only when a side is requested and the final leg does not
                // already head that way.
                canFlip = canFlip && side != this.side
                if (this.exact && !this.stop) {
                    command1.worldPositioned = this.exact
                    command1.completeOnEnd = false
                }
            }

            if (this.stop && horizontal) {
                val activityType = this.state2.arenaActor.getActivityPath("stop")
                val exists = this.state2.spineObject.getState().hasAnimation(activityType)
                val stopActivityType = if (!exists) this.state2.arenaActor.getActivityPath("end") else activityType
                val animationOffset = this.state2.arenaActor.getAnimationOffset(stopActivityType)
                // The stop offset points against the leg's x direction and is scaled by 1.4 in
                // exact mode.
                var stopOffset = -Math.signum(directionVector.data[0]) * animationOffset
                if (this.exact) stopOffset *= 1.4f

                // The final move is replaced. When a turn follows, the actor goes past the target
                // by the stop offset; otherwise it stops short of the target, and that move is
                // left out when the leg is no longer than the offset.
                commandQueue.removeLast()
                if (canFlip) {
                    val command = this.createNodeCommand(lastNodeIndex)
                    command.offset = Point2(offset.data[0] - stopOffset, offset.data[1])
                    commandQueue.add(command)
                } else if (Math.abs(directionVector.data[0]) > Math.abs(stopOffset)) {
                    val command = this.createNodeCommand(lastNodeIndex)
                    command.offset = Point2(offset.data[0] + stopOffset, offset.data[1])
                    command.worldPositioned = true
                    commandQueue.add(command)
                }
                // A short exact leg passes its fraction of the animation offset; a leg of 30 with
                // an offset of 60 gives 0.5.
                if (this.exact && Math.abs(directionVector.data[0]) < animationOffset) {
                    commandQueue.add(StopMoveCommand(this.exact, destinationPoint, Math.abs(directionVector.data[0]) / animationOffset))
                } else {
                    commandQueue.add(StopMoveCommand(this.exact, destinationPoint))
                }
                // Here side is this.side, because the local side from the block above is out of
                // scope.
                if (canFlip) {
                    addActorCommand(commandQueue, side) // flip
                }
            } else if (canFlip) {
                addActorCommand(commandQueue, side) // flip
            }
        }

        // Fixed-target plans go in front of whatever is queued, so they run next; random-mode
        // plans are appended.
        if (isSourcesCommand) {
            state2.commandQueue.addAllAt(0, commandQueue)
        } else {
            state2.commandQueue.addAll(commandQueue)
        }
        // Returns the path's node count. A queued direct move counts as a single-node path.
        return nodePath.size
    }

    /**
     * These setters are read only when setup plans the route, so they change nothing once it has
     * run.
     */
    fun setAlt(alt: Boolean) {
        this.alt = alt
    }

    fun setExact(exact: Boolean) {
        this.exact = exact
    }

    fun setSide(side:Int) {
        this.side = side
    }

    fun setStop(value: Boolean) {
        this.stop = value
    }

    private val myName: String
}
