package yo.nativeland.village

import rs.core.App
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.ui.LabelStyle
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.LineShape
import rs.lib.mp.pixi.font.FontManager
import rs.lib.mp.pixi.FontFactory
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.nativeland.village.map.VillageLevel

/**
 * Debug overlay for the village navigation graph.
 *
 * Renders three layers:
 * 1. **Boundary markers** — flag actors at the left and right edges of the landscape area.
 * 2. **NavGraph debug** — grey dots at node positions, grey lines for edges.
 * 3. **Level labels** — a line and a text label at each level's depth.
 *
 * All visuals are added as actors to the arena's actor container so they move and
 * z-order with the 3D scene. Toggled via [updateVisibility] which checks
 * the `show_nav_graph` info property.
 *
 * @param arena the village arena this overlay draws into
 */
class VillageNavGraphOverlay(private val arena: VillageArena) {
    /** The labels' font manager, made on the arena's renderer when the first label is drawn. */
    private val labelFonts: FontManager by lazy { FontFactory.createFont(arena.landscape.renderer) }

    /** A text field of [style] on the labels' font manager. */
    private fun FontManager.Companion.createTextField(style: FontStyle): TextField = TextField(labelFonts, "", style)


    /**
     * Every overlay visual is recorded here so removeActors can detach exactly what this overlay
     * added, and nothing else in the container.
     */
    private val actors = mutableListOf<DisplayObject>()
    /**
     * The graph is built on the first read of navGraph and reused afterwards, so each rebuild of
     * the overlay draws the same instance.
     */
    private val navGraphLazy = lazy { buildNavGraph() }
    val navGraph: NavGraph get() = navGraphLazy.value

    val actorContainer: DisplayObjectContainer get() = arena.actorContainer

    val landscape: VillageLandscape get() = arena.villageLandscape

    private fun addActor(e1: DisplayObject) {
        actorContainer.addChild(e1)
        actors.add(e1)
    }

    // ------------------------------------------------------------------- //
    //  Boundary markers
    // ------------------------------------------------------------------- //

    /**
     * Adds flag actors at the left and right edges of the undisclosed area
     * of orientation 1.
     *
     * Throws if the manifest has no info for that orientation.
     */
    private fun addBoundaryMarkers() {
        val info = landscape.requireInfo()
        // Only orientation index 1 is used for the markers; a manifest without it throws here
        // before any flag is added.
        val orient = info.manifest.getOrientationInfo(1)
            ?: throw IllegalStateException("Required value was null.")

        val scale = landscape.view.pixelScale
        // Pivot and width are both scaled by pixelScale, so the flags sit at pivot ± half width.
        // For example, pivot 500, width 2000 and scale 1 give leftX -500 and rightX 1500.
        val levelCenterX = orient.pivot.coords[0] * scale
        val levelWidth = orient.undisclosedSize.width * scale

        if (landscape.context.active) {
            landscape.view.originPoint.coords[0]
        }

        val mapWidth = levelWidth
        val leftX = levelCenterX - mapWidth / 2f + 0f
        val rightX = levelCenterX + mapWidth / 2f - 0f

        val projector = landscape.projector
        val z = 730f
        val color = 0xC67711

        val leftFlag = FlagActor(landscape.view)
        leftFlag.color = color
        // X goes through applyScale at the same depth the flag is placed at, so the edge lands at
        // depth 730.
        leftFlag.worldX = projector.applyScale(leftX, z)
        leftFlag.worldZ = z
        addActor(leftFlag)

        val rightFlag = FlagActor(landscape.view)
        rightFlag.color = color
        rightFlag.worldX = projector.applyScale(rightX, z)
        rightFlag.worldZ = z
        addActor(rightFlag)
    }

    // ------------------------------------------------------------------- //
    //  NavGraph debug overlay
    // ------------------------------------------------------------------- //

    /**
     * Renders every edge of the navigation graph as a grey line on the ground
     * plane and every node as a grey dot labelled with its numeric id.
     */
    private fun addNavGraphDebug() {
        val projector = landscape.projector
        val graph = navGraph
        val count = graph.edgeCount

        for (i in 0 until count) {
            // Edges are read by index from 0 to edgeCount - 1; an index with no edge throws rather
            // than being skipped.
            val edge = graph.getEdge(i) ?: throw IllegalStateException("Required value was null.")
            val nodeA = graph.getNode(edge.start).position
            val nodeB = graph.getNode(edge.end).position

            val line = LineShape()
            line.color = 0xAAAAAA
            line.alpha = 0.25f
            // Node positions are Point2(x, z), so coords[1] is the ground depth, not a height.
            // Both ends are projected to screen here.
            line.setStart(Point2(projector.projectX(nodeA.coords[0], nodeA.coords[1]), projector.projectY(0f, nodeA.coords[1])))
            line.setEnd(Point2(projector.projectX(nodeB.coords[0], nodeB.coords[1]), projector.projectY(0f, nodeB.coords[1])))
            line.setThickness(1f)

            val actor = LandscapeActor(landscape.view, line)
            actor.name = "debug_edge"
            // The line already holds screen coordinates, so projection is turned off. The world Z
            // of the start node only drives draw order.
            actor.isProjected = false
            actor.worldZ = nodeA.coords[1]
            addActor(actor)
        }

        for (entry in graph.nodes) {
            val node = entry.value.position
            val circle = CircleShape()
            circle.color = 0x888888
            circle.alpha = 0.45f
            circle.radius = 15f

            val actor = LandscapeActor(landscape.view, circle)
            actor.name = "debug_node"
            // Dots, unlike edges, stay projected and are placed in world space on the ground plane
            // (y 0).
            actor.worldX = node.coords[0]
            actor.worldY = 0f
            actor.worldZ = node.coords[1]
            addActor(actor)

            val fontStyle = FontStyle(LabelStyle.defaultFont, 18)
            val monoFont = FontManager
            val label: TextField = monoFont.createTextField(fontStyle)
            // Graph keys are shown as plain integers so they match the ids passed to node() and
            // addEdge().
            label.text = entry.key.toString()
            // These offsets centre the label on the dot's origin, nudged by 1 and 2 pixels.
            label.x = -label.width / 2f + 1f
            label.y = -label.height / 2f + 2f
            label.color = 0x000000
            label.alpha = 0.7f
            actor.addChild(label)
        }
    }

    // ------------------------------------------------------------------- //
    //  Level labels
    // ------------------------------------------------------------------- //

    /**
     * Draws a horizontal line at each level's depth with a label showing
     * the projection scale at that depth and the level id.
     */
    private fun addLevelLabels() {
        val projector = landscape.projector
        for (level in arena.villageMap.levels) {
            val vd = level.offset

            val screenY = projector.projectY(0f, vd)

            val labelContainer = DisplayObjectContainer()

            val lineLength = 1200f
            // The line spans ±1200 world units at the level's depth. After projection it looks
            // shorter the deeper the level lies.
            val leftX = projector.projectX(-lineLength, vd)
            val rightX = projector.projectX(lineLength, vd)
            val line = LineShape()
            line.setStart(Point2(leftX, screenY))
            line.setEnd(Point2(rightX, screenY))
            line.alpha = 0.5f
            labelContainer.addChild(line)

            val labelFont = FontStyle(LabelStyle.defaultFont, 12)
            val monoFont = FontManager
            val label: TextField = monoFont.createTextField(labelFont)
            val ratio = projector.getScaleAtDepth(vd)
            // The text shows the scale at that depth to two decimals, then the level id label,
            // e.g. "0.85 " followed by the label. The cast throws if a level is not a
            // VillageLevel.
            val pct = App.format(ratio, "%.2f ${(level as VillageLevel).levelId.lowerName}")
            label.text = pct
            // The text starts 300 pixels left of the line's screen midpoint.
            label.x = (rightX + leftX) / 2f - 300f
            label.y = screenY - label.height / 2f
            label.color = 0xFFFFFF
            label.alpha = 0.7f
            labelContainer.addChild(label)

            val labelActor: Actor = LandscapeActor(landscape.view, labelContainer)
            labelActor.isProjected = false
            labelActor.worldZ = vd + 1f
            // Z-order updates stay on because the label's order follows its world Z, which is one
            // unit past the level depth.
            labelActor.isZOrderUpdateEnabled = true
            addActor(labelActor)
        }
    }

    // ------------------------------------------------------------------- //
    //  Actor lifecycle
    // ------------------------------------------------------------------- //

    private fun hasActors(): Boolean {
        // Only the first actor's parent is checked. If it has been detached elsewhere, the overlay
        // counts as hidden and the next update rebuilds it.
        return actors.isNotEmpty() && actors[0].parent != null
    }

    private fun removeActors() {
        for (actor in actors) {
            actor.parent?.removeChild(actor)
        }
        actors.clear()
    }

    /**
     * Shows or hides the debug overlay based on the `show_nav_graph` info
     * property. Rebuilds the actors when turned on and removes them when
     * turned off.
     */
    fun updateVisibility() {
        val info = landscape.requireInfo()
        val visible = info.getBoolean("show_nav_graph")
        // Returning when the state already matches keeps repeated calls from stacking duplicate
        // actors.
        if (hasActors() == visible) return

        // Old actors are always cleared before adding, so turning the overlay on never leaves two
        // sets in the container.
        removeActors()
        if (visible) {
            addBoundaryMarkers()
            addNavGraphDebug()
            addLevelLabels()
        }
    }

    /**
     * Builds the village navigation graph.
     */
    private fun buildNavGraph(): NavGraph {
        val graph = NavGraph()

        // Ids are not sequential and are not added in order. Every id used by addEdge below must
        // be created here first.
        fun node(id: Int, x: Float, z: Float) = graph.addNode(id, Point2(x, z))

        // Nodes
        node(0, 0f, 820f)
        node(1, 150f, 820f)
        node(53, 75f, 820f)
        node(5, -170f, 820f)
        node(23, -351.56247f, 820f)
        node(47, -453.12497f, 820f)
        node(48, 281.24997f, 820f)
        node(24, -1249.9999f, 820f)
        node(21, 640.62494f, 820f)
        node(22, 1437.4999f, 820f)
        node(35, -650f, 940f)
        node(33, -820f, 896f)

        // River nodes share a depth 200 below baseZ. Some far nodes sit 10 to 30 units deeper than
        // that.
        val riverZ = VillageLandscape.baseZ - 200f
        node(12, -460f, 1230f)
        node(14, -510f, 1350f)
        node(15, -510f, riverZ)
        node(20, 234.37498f, 1230f)
        node(13, 249.99998f, 1330f)
        node(11, 218.74998f, riverZ)
        node(42, 328.12497f, riverZ)
        node(46, -60f, 670f)
        node(10, -437.49997f, riverZ)
        node(29, 517.18744f, riverZ)
        node(30, 703.12494f, riverZ)
        node(31, 1249.9999f, riverZ + 10f)
        node(32, 2812.4998f, riverZ + 20f)
        node(37, -1312.4999f, riverZ + 30f)
        node(43, -650f, riverZ)
        node(38, -1718.7499f, riverZ + 30f)
        node(39, -2343.7498f, riverZ + 30f)

        node(25, 390.62497f, 1170f)
        node(26, 499.99997f, 1170f)

        node(27, 0f, riverZ + 20f)
        node(28, 993.74994f, riverZ)

        node(9, -100f, 1090f)
        node(34, -218.74998f, 1090f)
        node(2, 94f, 1090f)
        node(3, 180f, 1090f)
        node(18, 270f, 1010f)
        node(40, 380f, 1010f)

        node(8, -470f, 909f)
        node(7, -140f, 909f)
        node(51, -40f, 909f)
        node(52, 40f, 909f)
        node(50, 170f, 909f)
        node(49, 320f, 909f)

        node(36, -499.99997f, 1090f)
        node(44, -1400f, 1100f)
        node(45, -359.37497f, 1090f)

        // Edges
        graph.addEdge(24, 47)
        graph.addEdge(47, 23)
        graph.addEdge(23, 5)
        graph.addEdge(5, 0)
        graph.addEdge(0, 1)
        graph.addEdge(0, 53)
        graph.addEdge(53, 1)
        graph.addEdge(1, 48)
        graph.addEdge(48, 21)
        graph.addEdge(21, 22)

        graph.addEdge(0, 52)
        graph.addEdge(52, 2)
        graph.addEdge(0, 46)
        graph.addEdge(2, 3)
        graph.addEdge(2, 50)
        graph.addEdge(50, 1)

        graph.addEdge(23, 47)
        graph.addEdge(47, 8)
        graph.addEdge(5, 7)
        graph.addEdge(7, 51)
        graph.addEdge(51, 52)
        graph.addEdge(52, 50)
        graph.addEdge(50, 49)
        graph.addEdge(18, 49)
        graph.addEdge(49, 48)

        graph.addEdge(7, 9)
        graph.addEdge(9, 51)
        graph.addEdge(51, 0)
        graph.addEdge(7, 8)
        graph.addEdge(8, 36)
        graph.addEdge(12, 43)
        graph.addEdge(34, 45)
        graph.addEdge(45, 36)
        graph.addEdge(36, 43)
        graph.addEdge(36, 44)

        graph.addEdge(9, 34)
        graph.addEdge(9, 2)
        graph.addEdge(3, 18)
        graph.addEdge(18, 40)
        graph.addEdge(8, 35)
        graph.addEdge(35, 33)
        graph.addEdge(45, 12)

        graph.addEdge(12, 14)
        graph.addEdge(14, 15)
        graph.addEdge(15, 10)
        graph.addEdge(10, 11)
        graph.addEdge(15, 11)
        graph.addEdge(11, 42)
        graph.addEdge(42, 29)
        graph.addEdge(29, 30)
        graph.addEdge(30, 31)
        graph.addEdge(31, 32)

        graph.addEdge(15, 43)
        graph.addEdge(43, 37)
        graph.addEdge(37, 38)
        graph.addEdge(38, 39)
        graph.addEdge(11, 13)
        graph.addEdge(42, 20)
        graph.addEdge(13, 20)
        graph.addEdge(20, 3)
        graph.addEdge(3, 25)
        graph.addEdge(20, 25)
        graph.addEdge(25, 26)

        return graph
    }

    companion object

}
