package rs.lib.mp.geom

import rs.lib.mp.math.Point2

/**
 * A navigation graph: numbered nodes at ground positions (x, z) joined by two-way edges. Routes
 * run along the edges and take the shortest way by length.
 */
class NavGraph {
    class Node(val id: Int, val position: Point2)

    class Edge(val start: Int, val end: Int)

    private val nodeMap = LinkedHashMap<Int, Node>()
    private val edges = ArrayList<Edge>()

    val nodes: Map<Int, Node> get() = nodeMap

    val edgeCount: Int get() = edges.size

    fun addNode(id: Int, position: Point2): Node = Node(id, position).also { nodeMap[id] = it }

    /** Both nodes must have been added. */
    fun addEdge(start: Int, end: Int): Edge {
        getNode(start)
        getNode(end)
        return Edge(start, end).also { edges.add(it) }
    }

    fun getNode(id: Int): Node = nodeMap[id] ?: throw IllegalArgumentException("No node $id")

    fun getEdge(i: Int): Edge? = edges.getOrNull(i)

    /** Edge [i] from its start node's position to its end node's, as a bounds shape's side. */
    fun getSegment(i: Int): LineSegment {
        val e = edges[i]
        val a = getNode(e.start).position
        val b = getNode(e.end).position
        return LineSegment(a.x, a.y, b.x, b.y)
    }

    /** The nodes [ids] and the edges between two of them. */
    fun subset(ids: List<Int>): NavGraph {
        val g = NavGraph()
        for (id in ids) g.addNode(id, getNode(id).position)
        for (e in edges) if (e.start in g.nodeMap && e.end in g.nodeMap) g.addEdge(e.start, e.end)
        return g
    }

    /** The same nodes without the edges that join a key of [removed] and its value (either way round). */
    fun filtered(removed: Map<Int, Int>): NavGraph {
        val g = NavGraph()
        for (n in nodeMap.values) g.addNode(n.id, n.position)
        for (e in edges) if (removed[e.start] != e.end && removed[e.end] != e.start) g.addEdge(e.start, e.end)
        return g
    }

    /** The edge that passes nearest to [point], or null in a graph without edges. */
    fun nearestEdge(point: Point2): Edge? = edges.minByOrNull { distanceToEdge(it, point) }

    private fun distanceToEdge(e: Edge, point: Point2): Float {
        val a = getNode(e.start).position
        val ab = getNode(e.end).position.minus(a)
        val lengthSquared = ab.dot(ab)
        val t = if (lengthSquared == 0f) 0f else (point.minus(a).dot(ab) / lengthSquared).coerceIn(0f, 1f)
        return point.distanceTo(a.plus(ab.times(t)))
    }

    /** The node ids from [start] to [finish], both included, along the shortest way; empty when no edges lead there. */
    fun findNodeRoute(start: Int, finish: Int): List<Int> {
        getNode(finish)
        val distance = HashMap<Int, Float>().apply { put(getNode(start).id, 0f) }
        val previous = HashMap<Int, Int>()
        val open = HashSet<Int>().apply { add(start) }
        while (open.isNotEmpty()) {
            val current = open.minByOrNull { distance.getValue(it) }!!
            if (current == finish) break
            open.remove(current)
            for (e in edges) {
                val next = when (current) {
                    e.start -> e.end
                    e.end -> e.start
                    else -> continue
                }
                val d = distance.getValue(current) + getNode(current).position.distanceTo(getNode(next).position)
                if (d < (distance[next] ?: Float.MAX_VALUE)) {
                    distance[next] = d
                    previous[next] = current
                    open.add(next)
                }
            }
        }
        if (finish !in distance) return emptyList()
        return generateSequence(finish) { previous[it] }.toList().asReversed()
    }
}

/** The id of the node nearest to [point], or -1 in an empty graph. */
fun NavGraph.findNearestNodeIndex(point: Point2): Int = nodes.values.minByOrNull { it.position.distanceTo(point) }?.id ?: -1
