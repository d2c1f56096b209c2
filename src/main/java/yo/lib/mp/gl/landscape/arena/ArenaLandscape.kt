/*
 * Abstract landscape part for an arena scene. Subclasses supply the level map and the walk graph.
 * This base converts screen edges into container coordinates, snaps the direction between two
 * world points to 45° steps, and picks a season-dependent background colour. Its sound manager is
 * fetched from the landscape context on first use, and the ambient sound controller is also
 * created lazily. doInit may add a projected debug grid.
 */
package yo.lib.mp.gl.landscape.arena

import kotlin.math.atan2
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.LineShape
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.spine.RsSpineManager
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

abstract class ArenaLandscape() : LandscapePart("arena") {
    lateinit var spineManager: RsSpineManager

    /**
     * When enabled, debug grid lines are drawn
     */
    private var debugGridEnabled = false
    /**
     * Scene-state dispatcher, also returned by getSceneState.
     */
    @JvmField val sceneState = EventDispatcher()
    private val soundLazy = lazy { createSound(this) }

    /** The arena's ambient tracks (the village's rain). */
    val soundController: ArenaSoundController by lazy { ArenaSoundController(this) }

    init {
        name = "arena"
    }

    private fun addDebugGrid(container: DisplayObjectContainer) {
        // Builds 100 vertical and 100 horizontal lines over x from -2500 and depth from 50. Since
        // i stops at 99, the last ones lie at x = 2450 and depth 5000, and i = 50 gives x = 0 and
        // depth 2550.
        for (i in 0 until 100) {
            val fraction = i.toFloat() / 100
            val x = 5000f * fraction + -2500f
            val a = Point2(x, 50f)
            val b = Point2(x, 5050f)
            val q = LineShape()
            q.color = 0xFF8888
            q.alpha = .8f
            var projector = getLandscape().getProjector()
            // Screen y is projected at height 0, so the grid lies on the ground plane.
            q.setStart(Point2(projector.projectX(a.data[0], a.data[1]), projector.projectY(0f, a.data[1])))
            q.setEnd(Point2(projector.projectX(b.data[0], b.data[1]), projector.projectY(0f, b.data[1])))
            q.setThickness(.25f)
            var actor = LandscapeActor(getLandscapeView(), q)
            actor.name = "debug_gride"
            container.addChild(actor)

            var y = 50f + 5000f * fraction
            val c = Point2(-2500f, y)
            val d = Point2(2500f, y)
            var q2 = LineShape()
            q2.color = 0xFF0000
            q2.alpha = .8f
            q2.setStart(Point2(projector.projectX(c.data[0], c.data[1]), projector.projectY(0f, c.data[1])))
            q2.setEnd(Point2(projector.projectX(d.data[0], d.data[1]), projector.projectY(0f, d.data[1])))
            q2.setThickness(.25f)
            var a2 = LandscapeActor(getLandscapeView(), q2)
            a2.name = "debug_gride"
            container.addChild(a2)
        }
    }

    private fun createSound(e: ArenaLandscape): SoundManager {
        return e.getContext().soundManager
    }

    /**
     * Projects both points to screen space and normalizes their difference. atan2 times 180/π then
     * gives degrees, which ArenaDirections snaps to 45° steps; a screen vector of (0, 1) gives 90.
     */
    fun angleBetween(start: Point2, end: Point2): Int {
        val p = getLandscape().getProjector()
        var v = p.worldToScreen(end).subtract(p.worldToScreen(start))
        var v2a = v.normalize()
        var angle = atan2(v2a.data[1].toDouble(), v2a.data[0].toDouble()).toFloat() * 57.29578f
        return ArenaDirections.snapTo45(angle)
    }


    fun getSceneState(): EventDispatcher {
        return sceneState
    }

    override fun doInit() {
        super.doInit()
        if (debugGridEnabled) addDebugGrid(getContainer())
    }

    fun getBackgroundColor(): Vec4 {
        val season = getLandscapeView().getContext().momentEvent.getSeasonId()
        // Winter gives a blue tint at alpha 35/255, and any other season gives black at 70/255.
        if (season == "winter") {
            return Vec4(0f, 0f, 128f / 255f, 35f / 255f)
        } else {
            return Vec4(0f, 0f, 0f, 70f / 255f)
        }
    }

    override fun getSoundManager(): SoundManager {
        return soundLazy.value
    }

    /**
     * side: 1 is the left screen edge, 2 is the right screen edge
     */
    fun getSideX(side: Int): Float {
        // Maps screen x = 0 (side 1) or the renderer width (side 2) into the container's local x;
        // any other side throws.
        if (side == 1) {
            return getContainer().globalToLocal(Point2(0f, 0f)).data[0]
        } else if (side == 2) {
            var stage = getContainer().requireStage()
            return getContainer().globalToLocal(Point2(stage.renderer.width.toFloat(), 0f)).data[0]
        } else {
            throw IllegalStateException("Unexpected side=$side")
        }
    }

    /**
     * side: 3 is the top screen edge, 4 is the bottom screen edge
     */
    fun getSideY(side: Int): Float {
        // require throws IllegalArgumentException for any other side, so the final else branch
        // cannot be reached.
        require(side == 3 || side == 4)

        getContainer().worldTransform

        if (side == 3){
            val result = getContainer().globalToLocal(Point2(0f, 0f))
            return result.data[1]
        }else if (side == 4) {
            var stage = getContainer().requireStage()
            var result = getContainer().globalToLocal(Point2(0f, stage.renderer.height.toFloat()))
            return result.data[1]
        } else {
            throw IllegalStateException("Unexpected side=$side")
        }
    }

    /**
     * Passes the side to getSideX, so only sides 1 and 2 are accepted.
     */
    fun getProjectedValue(side: Int, value: Float): Float {
        return getLandscape().getProjector().applyScale(getSideX(side), value)
    }

    abstract fun getMap(): Level

    abstract fun getWalkPath(): NavGraph
}
