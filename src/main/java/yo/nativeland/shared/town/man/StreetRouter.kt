/*
 * Finds a walking route between two street locations over a network of RandomStreet roads and
 * StreetSegment avenues. findRoute puts a BaseStreet endpoint onto its RandomStreet. buildRoute
 * then either links two points on one road, or grows a search tree of StreetTreeNode entries level
 * by level through expand. expand keeps paths that reach the target road as candidates when their
 * cost is within a margin of the best so far. One candidate is picked at random and traced back
 * through parent links into StreetLocation steps with turn directions, using search fields shared
 * by buildRoute and expand.
 */
package yo.nativeland.shared.town.man

import kotlin.math.abs
import kotlin.random.Random
import rs.core.severe
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.street.StreetSegment
import yo.nativeland.shared.town.street.BaseStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetBase
import yo.nativeland.shared.town.street.StreetEntry
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.shared.town.street.StreetTreeNode

class StreetRouter(private val map: StreetLife) {
    private lateinit var route: ArrayList<StreetLocation>
    private lateinit var target: StreetLocation
    /**
     * Lowest path cost among candidates so far; expand drops any node costing more than this plus
     * 15, e.g. with a best of 40 a node at 56 is dropped and one at 54 kept.
     */
    private var bestCost = 0f
    /**
     * Paths whose last node lies on the target road; each one leads back to the root through
     * parent links.
     */
    private val candidates = ArrayList<StreetTreeNode>()
    /**
     * Nodes waiting to be expanded; children are appended at the end, so each round of the loop in
     * buildRoute handles one tree depth.
     */
    private val pending = ArrayList<StreetTreeNode>()

    /**
     * Calculates a route from [start] to [finish] on [map].
     * Fills and returns [routeList], or a new list when it is null.
     */
    fun findRoute(start: StreetLocation, finish: StreetLocation, routeList: ArrayList<StreetLocation>? = null): ArrayList<StreetLocation> {
        route = routeList ?: ArrayList()
        route.clear()
        // A BaseStreet start is replaced by a point at a random z on its RandomStreet. The original
        // start is put back at the head of the route after routing.
        val from = if (start is BaseStreet) {
            val streetNode = StreetLocation()
            streetNode.road = start.road as RandomStreet
            streetNode.x = start.x
            streetNode.z = (streetNode.road as RandomStreet).randomZ()
            streetNode
        } else {
            start
        }
        val to = if (finish is BaseStreet) {
            val streetNode = StreetLocation()
            streetNode.road = finish.road as RandomStreet
            streetNode.x = finish.x
            streetNode
        } else {
            finish
        }

        buildRoute(from, to)
        // The original endpoints are put back even when buildRoute found no path, so the list may
        // then hold only them.
        if (start !== from) {
            route.add(0, start)
        }
        if (finish !== to) {
            route.add(finish)
        }
        return route
    }

    private fun buildRoute(from: StreetLocation, to: StreetLocation) {
        // The same road needs no search. On a RandomStreet, 2 heads to larger x and 1 to smaller x. On
        // an StreetSegment, 4 heads to smaller z and 3 to larger z.
        if (from.road === to.road) {
            route.add(from)
            if (from.road is RandomStreet) {
                from.direction = if (to.x > from.x) 2 else 1
            }
            if (from.road is StreetSegment) {
                from.direction = if (to.z < from.z) 4 else 3
            }
            route.add(to)
            return
        }

        target = to
        candidates.clear()
        // Reset so that the first path to reach the target becomes the best; candidates from an
        // earlier call are cleared for the same reason.
        bestCost = Float.MAX_VALUE
        pending.clear()

        // In tree nodes, offsetX is the position along the node's own road (x on a RandomStreet, z on an
        // StreetSegment) and offsetY is the distance travelled so far.
        val node = StreetTreeNode(null)
        node.element = from.road
        if (from.road is RandomStreet) {
            node.offsetX = from.x.toFloat() // set start point
            expand(node)
        } else if (from.road is StreetSegment) {
            node.offsetX = from.z
            expand(node)
        }

        // Each round expands exactly the nodes pending at its start, and at most 100 rounds are
        // run, logging when that limit is reached.
        var counter = 100
        do {
            for (child in pending.size downTo 1) {
                expand(pending.removeAt(0))
            }

            counter--
        } while (counter != 0 && pending.size != 0)

        if (counter == 0) {
            severe("ManStreetRouter.buildStreetRoute(), too many loops")
        }

        if (candidates.size == 0) {
            return
        }

        // Picks evenly among all candidates, not only the cheapest: with 3 candidates, nextFloat()
        // of 0.7 gives 2.1, so index 2.
        var chosenCandidateIndex = (Random.nextFloat() * candidates.size).toInt()
        var curNode: StreetTreeNode? = candidates[chosenCandidateIndex]
        var childNode: StreetTreeNode? = null
        var childStreetNode: StreetLocation? = null

        counter = 100

        // Walks from the chosen leaf up to the root, inserting each step at index 0 so the list
        // ends up ordered from start to finish; a step's direction comes from the road its child
        // continues on.
        while (curNode != null) {
            val streetNode = toStreetNode(curNode)
            if (childNode != null) {
                if (childNode.element is RandomStreet && curNode.element is StreetSegment) {
                    // determine direction to go up/down to turn
                    val z = curNode.offsetX
                    val segment = childNode.element as RandomStreet
                    // On an avenue, offsetX is the z where it was entered; below the next street's
                    // z1 the walker goes to larger z (3), otherwise to smaller z (4).
                    streetNode.direction = if (z < segment.z1) 3 else 4
                } else if (childNode.element is StreetSegment && curNode.element is RandomStreet) {
                    // determine direction to go left/right to turn
                    val x = curNode.offsetX
                    val segment = childNode.element as StreetSegment
                    // The same idea along x: entering before the avenue's x1 means heading to
                    // larger x (2), otherwise to smaller x (1).
                    streetNode.direction = if (x < segment.x1) 2 else 1

                    val street = curNode.element as RandomStreet
                    val z1 = street.z1
                    val c = childNode.element
                    val t = to.road
                    // When the avenue is the target road, its own step gets the direction from the
                    // crossing z1 towards the target z, e.g. z1 10 and to.z 14 gives 3.
                    if (c === t) {
                        checkNotNull(childStreetNode).direction = if (to.z > z1) 3 else 4 // direction on last mile
                    }
                }
            }

            route.add(0, streetNode)

            val curParent = curNode.parent
            childNode = curNode
            childStreetNode = streetNode
            curNode = curParent
            counter--
            if (counter == 0) {
                severe("too many cycles")
                break
            }
        }


        // remove first node
        val dummyStreetNode = route.removeAt(0)
        // The root step stands for the start road, so from replaces it and takes the direction
        // computed for it; to is appended because the leaf step carries no position.
        from.direction = dummyStreetNode.direction
        route.add(0, from)
        route.add(to)
    }

    private fun toStreetNode(node: StreetTreeNode): StreetLocation {
        val streetNode = StreetLocation()
        streetNode.road = node.element
        return streetNode
    }

    // Expands node
    private fun expand(node: StreetTreeNode) {
        if (node.element is RandomStreet) {
            val street = node.element as RandomStreet
            // the target lies on this street
            if (target.road != null && target.road === street) {
                // A node on the target road ends its path: the distance from its entry offset to
                // the target's position is added, and it becomes a candidate if it is within 15 of
                // the best cost.
                node.offsetY += abs(node.offsetX - target.position)
                if (node.offsetY > bestCost + 15.0f) return
                candidates.add(node)
                if (node.offsetY < bestCost) bestCost = node.offsetY
                return
            }

            val startX = node.offsetX

            for (i in 0 until street.myEntries.size) {
                val entry = street.myEntries[i]
                val nextStreet = map.avenues[entry.count]
                // Roads already among this node's ancestors are skipped, so no path visits a road
                // twice.
                if (searchAncestors(node.parent, nextStreet)) continue
                // The cost of walking along this street to the avenue is the avenue's x at this
                // street's z1 minus the current x, e.g. current x 5 and avenue x 12 adds 7.
                val nextStreetX = nextStreet.interpolate(street.z1)
                val childNode = StreetTreeNode(node)
                childNode.element = nextStreet
                childNode.offsetY = node.offsetY + abs(nextStreetX - startX)
                // The avenue is entered at this street's z1, which becomes the child's position
                // along the avenue.
                childNode.offsetX = street.z1
                if (childNode.offsetY > bestCost + 15.0f) return
                pending.add(childNode)
            }
        } else if (node.element is StreetSegment) {
            val street = node.element as StreetSegment
            // the target lies on this avenue
            if (target.road != null && target.road === street) {
                node.offsetY += abs(node.offsetX - target.position)
                if (node.offsetY > bestCost + 15.0f) return
                if (node.offsetY < bestCost) bestCost = node.offsetY
                candidates.add(node)
                return
            }

            val startZ = node.offsetX
            for (i in 0 until street.myEntries.size) {
                val entry = street.myEntries[i]
                val nextStreet = map.streets[entry.index]
                // Streets with lanes are never walked into, and neither are roads already on the
                // path.
                if (nextStreet is StreetWithLanes || searchAncestors(node.parent, nextStreet)) continue
                val nextStreetZ = nextStreet.z1
                val childNode = StreetTreeNode(node)
                childNode.element = nextStreet
                // The cost is the z distance along this avenue to the street's z1, and the street
                // is entered at the avenue's x1.
                childNode.offsetY = node.offsetY + abs(nextStreetZ - startZ)

                childNode.offsetX = street.x1 // start x - point
                if (childNode.offsetY > bestCost + 15.0f) return
                pending.add(childNode)
            }
        }
    }

    companion object RouteSearch {
        /**
         * Returns true if street occurs anywhere in the chain from node up through its parents,
         * stopping with a log after 100 links.
         */
        private fun searchAncestors(node: StreetTreeNode?, street: StreetBase?): Boolean {
            var nodeX = node
            var counter = 100
            while (nodeX != null) {
                if (nodeX.element === street) {
                    return true
                }
                nodeX = nodeX.parent
                counter--
                if (counter == 0) {
                    severe("too many cycles")
                    break
                }
            }
            return false
        }
    }
}
