/*
 * Checks NavGraph's shortest routes, subsets, edge filters and nearest node or edge lookups on the
 * five-node graph built by graph(). It then checks LineIntersection, LineSegment intersection,
 * scaling and extension, and GeomUtil's rectangle test. Expected results are worked out from the
 * coordinates given in graph().
 */
package rs.lib.mp.geom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.math.Point2

/** The ground geometry of the arena and village walkers: graph routes, path crossings, border impacts. */
class NavGraphTest {

    /** 1 -- 2 -- 3 along the ground, 1 -- 4 -- 3 a long detour, 5 apart. */
    private fun graph() = NavGraph().apply {
        // Via node 2 the way from 1 to 3 is about 100.5 + 100.5 = 201; via node 4 it is about 510
        // + 510 = 1020.
        addNode(1, Point2(0f, 0f))
        addNode(2, Point2(100f, 10f))
        addNode(3, Point2(200f, 0f))
        addNode(4, Point2(100f, 500f))
        addNode(5, Point2(900f, 900f))
        addEdge(1, 4)
        addEdge(4, 3)
        // This edge is given as 2 to 1, yet routes cross it from 1 to 2 as well.
        addEdge(2, 1)
        addEdge(2, 3)
    }

    @Test
    fun aRouteTakesTheShortestWayAlongTheEdgesInEitherDirection() {
        val g = graph()
        assertEquals(listOf(1, 2, 3), g.findNodeRoute(1, 3))
        assertEquals(listOf(3, 2, 1), g.findNodeRoute(3, 1))
        assertEquals(listOf(4), g.findNodeRoute(4, 4))
        // Segment 2 is the third edge added, 2 to 1, so it starts at node 2's point and ends at
        // node 1's.
        assertEquals(Point2(100f, 10f), g.getSegment(2).start)
        assertEquals(Point2(0f, 0f), g.getSegment(2).end)
    }

    @Test
    fun aNodeNoEdgeLeadsToHasNoRouteAndASubsetKeepsOnlyItsOwnEdges() {
        val g = graph()
        // Node 5 has no edges, so the route is an empty list, not null.
        assertEquals(emptyList<Int>(), g.findNodeRoute(1, 5))
        val sub = g.subset(listOf(1, 4, 3))
        // Only 1 - 4 and 4 - 3 have both ends in the subset.
        assertEquals(2, sub.edgeCount)
        assertEquals(listOf(1, 4, 3), sub.findNodeRoute(1, 3))
        // without the edge 2 - 3 (given either way round) the route goes round by 4
        assertEquals(listOf(1, 4, 3), g.filtered(mapOf(3 to 2)).findNodeRoute(1, 3))
        assertEquals(listOf(1, 2, 3), g.filtered(mapOf(1 to 4)).findNodeRoute(1, 3))
        // a point beside the middle of 2 - 3 snaps to that edge: distance to the segment, not to its ends
        assertEquals(3, g.nearestEdge(Point2(150f, 20f))?.end)
        assertNull(NavGraph().nearestEdge(Point2(0f, 0f)))
    }

    @Test
    fun theNearestNodeIsFoundByGroundDistance() {
        val g = graph()
        // (120, 40) is about 36 from node 2, far closer than any other node.
        assertEquals(2, g.findNearestNodeIndex(Point2(120f, 40f)))
        assertEquals(5, g.findNearestNodeIndex(Point2(700f, 700f)))
        assertEquals(-1, NavGraph().findNearestNodeIndex(Point2()))
    }

    @Test
    fun twoPathsAcrossTheSameDepthsCrossWithinThemOrNotAtAll() {
        // Both paths cross at x 750, depth 1100, midway between the depths 800 and 1400.
        val p = LineIntersection.intersectionLines(800f, 500f, 1000f, 1400f, 1000f, 500f)!!
        assertEquals(750f, p.first, 0.01f)
        assertEquals(1100f, p.second, 0.01f)
        assertNull(LineIntersection.intersectionLines(800f, 0f, 100f, 1400f, 50f, 150f))
        assertNull(LineIntersection.intersectionLines(800f, 0f, 100f, 1400f, 300f, 200f))
    }

    @Test
    fun aStepMeetsABorderAtAShareOfItsLengthAndTheRectCheckSeesOnlyTouchingLines() {
        val step = LineSegment(Point2(0f, 0f), Point2(100f, 0f))
        val border = LineSegment(Point2(150f, -50f), Point2(150f, 50f))
        // The step runs 100 along x and meets x = 150 at 150 / 100 = 1.5 of its length, so the
        // share may exceed 1.
        assertEquals(1.5f, step.intersect(border)!!, 0.001f)
        // This border spans y 10 to 50 and never reaches the step's y of 0, so there is no
        // crossing.
        assertNull(step.intersect(LineSegment(Point2(150f, 10f), Point2(150f, 50f))))
        // A parallel line gives null.
        assertNull(step.intersect(LineSegment(Point2(0f, 5f), Point2(100f, 5f))))
        // scale(0.5) brings the end to (50, 0), and extend(-10) pulls it back 10 more to (40, 0);
        // only the copy changes.
        val cut = step.copy().also { it.scale(0.5f); it.extend(-10f) }
        assertEquals(Point2(40f, 0f), cut.end)
        assertEquals(Point2(100f, 0f), step.end)
        assertTrue(GeomUtil.intersects(border, LineSegment(Point2(140f, -5f), Point2(160f, 5f)).getBounds()))
        // The rectangle lies within y 0 to 1 starting at x 8, where the diagonal's y is already 8
        // or more.
        assertFalse(GeomUtil.intersects(LineSegment(Point2(0f, 0f), Point2(10f, 10f)), rs.lib.mp.pixi.Rect2(8f, 0f, 10f, 1f)))
    }
}
