package rs.lib.mp.geom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lib.mp.math.Point2

/** Routes of the arena and village walkers over their navigation graph. */
class NavGraphTest {

    /** 1 -- 2 -- 3 along the ground, 1 -- 4 -- 3 a long detour, 5 apart. */
    private fun graph() = NavGraph().apply {
        addNode(1, Point2(0f, 0f))
        addNode(2, Point2(100f, 10f))
        addNode(3, Point2(200f, 0f))
        addNode(4, Point2(100f, 500f))
        addNode(5, Point2(900f, 900f))
        addEdge(1, 4)
        addEdge(4, 3)
        addEdge(2, 1)
        addEdge(2, 3)
    }

    @Test
    fun aRouteTakesTheShortestWayAlongTheEdgesInEitherDirection() {
        val g = graph()
        assertEquals(listOf(1, 2, 3), g.findNodeRoute(1, 3))
        assertEquals(listOf(3, 2, 1), g.findNodeRoute(3, 1))
        assertEquals(listOf(4), g.findNodeRoute(4, 4))
    }

    @Test
    fun aNodeNoEdgeLeadsToHasNoRouteAndASubsetKeepsOnlyItsOwnEdges() {
        val g = graph()
        assertNull(g.findNodeRoute(1, 5))
        val sub = g.subset(listOf(1, 4, 3))
        assertEquals(2, sub.edgeCount)
        assertEquals(listOf(1, 4, 3), sub.findNodeRoute(1, 3))
    }

    @Test
    fun theNearestNodeIsFoundByGroundDistance() {
        val g = graph()
        assertEquals(2, g.findNearestNodeIndex(Point2(120f, 40f)))
        assertEquals(5, g.findNearestNodeIndex(Point2(700f, 700f)))
        assertEquals(-1, NavGraph().findNearestNodeIndex(Point2()))
    }
}
