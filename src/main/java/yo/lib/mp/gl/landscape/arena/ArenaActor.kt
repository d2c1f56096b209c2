package yo.lib.mp.gl.landscape.arena

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.FloatRange
import rs.core.event.FunctionSignal
import rs.core.random.RandomUtils
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor

/**
 * Base actor for the arena. It is always tied to its owning arena, and many getters read positions
 * and projections from that arena.
 */
open class ArenaActor(
    val arena: ArenaLandscape,
    obj: SpineObject
) : SkeletonActor(arena.landscape.view, obj) {
    var finishOnExit = false
    val sound = ArenaSound(this)
    private val levelChanged: FunctionSignal<ArenaLevel.LevelId> = FunctionSignal()

    var level: ArenaLevel.LevelId = ArenaLevel.LevelId.undefined
        set(value) {
            // An unchanged value returns early, so listeners are never notified twice for the same
            // level.
            if (field == value) return
            field = value
            // An undefined level has no table entry. worldZ and the color transform keep their old
            // values, but listeners are still notified.
            if (field != ArenaLevel.LevelId.undefined) {
                val level = levelTable.getLevel(field)
                worldZ = level.offset
                updateColorTransform()
            }
            levelChanged.dispatch(value)
        }
    get() {
        return field
    }

    val levelTable: Level
    get() = arena.getMap()

    val arenaConfig: EventDispatcher
    get() {
        return arena.sceneState
    }

    val levelData: ArenaLevel
        get() {
            return levelTable.getLevel(level)
        }

    val navigator: NavGraph
        get() {
            return arena.getWalkPath()
        }

    constructor(arena: ArenaLandscape) : this(arena, SpineObject(arena.landscape.view.renderer, arena.spineManager))

    fun resetDirection() {
        prepareSpawn()
        direction = AngleUtil.randomDirection()
        placeAtEdge()
    }

    fun findRandomPosition(): FloatRange {
        // Order of fallbacks: ranges wide enough for the actor's bounds, then any range on the
        // level, then the whole viewport span at the current worldZ.
        val weightedRange = RandomUtils.randomWeightedRange(levelData.findVacantXRanges(bounds.width))
        if (weightedRange != null) {
            return weightedRange
        }
        val position = RandomUtils.randomWeightedRange(levelData.findVacantXRanges())
        position?.let { return position }
        return getViewportPoint(worldZ)
    }

    fun randomizePosition() {
        prepareSpawn()
        // Picks direction 1 or 2 at random, then places x anywhere between the two viewport sides.
        direction = if (Random.nextBoolean()) 1 else 2
        val x1 = getViewportSideWorldX(1)
        val x2 = getViewportSideWorldX(2)
        worldX = RandomUtils.interpolate(x1, x2)
    }

    fun placeAtEdge() {
        worldX = getOffViewportWorldX(AngleUtil.directionToSide(direction))
    }

    fun getViewportCorner(): FloatRange {
        val x = getViewportSideWorldX(1)
        val y = getViewportSideWorldX(2)
        // Both ends are pulled in by 50. For example, sides at 0 and 1000 give 50..950.
        return FloatRange(x + 50.0f, y - 50.0f)
    }

    override fun exited() {
        super.exited()
        if (this.finishOnExit) clearScript()
    }

    fun isLeavingViewport(viewDirection: Point2): Boolean {
        // A zero component on an axis skips that axis. Side 1 tests the right edge of the screen
        // bounds, so a true result means that edge has passed the viewport edge in the movement
        // direction.
        val signX = Math.signum(viewDirection.data.get(0))
        val dx = AngleUtil.horizontalSideForSign(signX)
        var childX = x + screenBounds.x
        if (dx == 1) childX += screenBounds.width
        if (dx != 0 && (childX - getViewportEdgeX(dx)) * signX > 0) {
            return true
        }
        val signY = Math.signum(viewDirection.data.get(1))
        val dy = AngleUtil.verticalSideForSign(signY)
        var childY = y + screenBounds.y
        if (dy == 3) childY += screenBounds.height
        if (dy != 0 && (childY - getViewportEdgeY(dy)) * signY > 0) {
            return true
        }
        return false
    }

    fun getOffViewportWorldX(side: Int = 0, z: Float = Float.NaN): Float {
        var side = side
        // Side 0 means the side is taken from the current direction. A NaN z means the actor's own
        // worldZ is used.
        if (side == 0) {
            side = AngleUtil.directionToSide(direction)
        }
        var worldX = getViewportEdgeX(side)
        worldX -= screenBounds.x
        // On side 1 the width is also subtracted, so the whole bounds sit beyond the edge.
        if (side == 1) worldX += -screenBounds.width
        return requireProjector().applyScale(worldX, if (z.isNaN()) this.worldZ else z)
    }

    fun getOffViewportWorldY(side: Int, z: Float = Float.NaN): Float {
        // Only vertical sides 3 and 4 are accepted. Any other value throws
        // IllegalArgumentException.
        require(side == 3 || side == 4)
        var pos = getViewportEdgeY(side)
        pos -= screenBounds.y
        if (side == 3) pos += -screenBounds.height
        return requireProjector().unprojectY(pos, if (z.isNaN()) this.worldZ else z)
    }

    fun getViewportEdgeX(side: Int): Float {
        return arena.getSideX(side)
    }

    fun getViewportEdgeY(side: Int): Float {
        return arena.getSideY(side)
    }

    fun getViewportSideWorldX(side: Int, z: Float = Float.NaN): Float {
        return arena.getProjectedValue(side, if (z.isNaN()) this.worldZ else z)
    }

    fun getViewportPoint(z: Float = Float.NaN): FloatRange {
        val x = getViewportSideWorldX(1, z)
        val y = getViewportSideWorldX(2, z)
        return FloatRange(x, y)
    }

    /**
     * Animations whose switch to another of the set plays the gait's "turn" animation between them.
     */
    val turnAnimations = HashSet<String>()

    /** Set while a script of this actor runs: its animation events count only then. */
    private var scriptActive = false

    /** When set, the end of a script's sub-script that was not cancelled ends the script too. */
    var isFinishWithSubScript = false

    private var startAnimation: String? = null
    private var endAnimation: String? = null
    private var overrideAnimation: String? = null

    /**
     * The animation path of [name] in the current gait, as "walk/turn" for "turn" while walking.
     */
    fun getActivityPath(name: String): String = currentActivityType + "/" + name

    /** True for an actor whose hand track (track 1) plays beside the body: a human carrying an item. */
    open val isTurnReady: Boolean
        get() = false

    /** Shows the actor if it is not shown yet, before a script places it. */
    fun prepareSpawn() {
        if (!this.isShown) {
            showActor()
        }
    }

    fun setScriptActive(value: Boolean) {
        scriptActive = value
    }

    @JvmName("isScriptActive")
    fun isActive(): Boolean = scriptActive

    /** The animation a script plays when it enters. */
    fun setStartAnimation(name: String?) {
        startAnimation = name
    }

    /** The animation a script plays when it leaves. */
    fun setEndAnimation(name: String?) {
        endAnimation = name
    }

    /** An animation played in place of the gait's own while set. */
    fun setOverrideAnimation(name: String?) {
        overrideAnimation = name
    }

    /** Drops the start, end and override animations a script set. */
    fun restoreAnimations() {
        startAnimation = null
        endAnimation = null
        overrideAnimation = null
    }

    /** Sets the speed of the animations on the actor's tracks, 1 being normal. */
    fun setTimeScale(value: Float) {
        animationTracks.forEach { it?.timeScale = value }
    }

    /** Runs before each tick of the actor's script. */
    open fun beforeScriptTick() {}

    /** Runs after each tick of the actor's script. */
    open fun afterScriptTick() {}

    val hasStartAnimation: Boolean get() {
        return spineObject.state.hasAnimation(getActivityPath("start_" + AngleUtil.sideName(1)))
    }

    fun isOutsideViewport(): Boolean {
        val x = getOffViewportWorldX(this.direction)
        // The actor counts as outside only once it is past the off-viewport x in its direction by
        // more than zOffset.
        return (worldX - x) * AngleUtil.directionSign(this.direction) > zOffset
    }

    /** Shown on the stage: added to the arena and not hidden away. */
    val isSpawned: Boolean
        get() = parent != null

    /** The x distance a second the actor covers when it strafes (walks sideways) at its walk scale. */
    val strafeDistance: Float
        get() = Math.abs(walkStrafeScale)

    /** The game-time scale the actor's moves run at. */
    val moveScale: Float
        get() = CoreConfig.timeScale

    /** The body track (track 0); throws when none plays. */
    val firstTrack: SpineTrackEntry
        get() = requireFirstTrack

    /** The gait's move animation for any direction, the last one a move tries. */
    val fallbackAnimationName: String
        get() = getActivityPath(getAngleAnimationName())

    /** The screen angle (0 right, 180 left) a move without a destination goes at: the way the actor faces. */
    val startDirection: Int
        get() = if (direction == AngleUtil.RIGHT) 0 else 180

    val isTurnAnimated: Boolean
        get() = turnAnimated

    /** Whether the walk state names the leg a start or stop steps with. */
    fun hasLeadingLeg(): Boolean = getWalkStateTurnData() != null

    fun toDirectionalAngleAlt(angle: Int): Int = getToDirectionalAngle(angle)

    /** The step animation of the gait, by its short name (the angle's, or "default"). */
    fun walkTrackName(): String = getAngleAnimationName()

    /** The animation paths playing on the actor's tracks, body track first. */
    fun pathSegments(): List<String> = trackNames.toList()

    fun setTrackAnimation(trackIndex: Int, animationName: String): SpineTrackEntry = setAnimation(trackIndex, animationName)

    /** Starts the body track's animation over from its first frame. */
    fun resetCurrentAnimation() {
        animationTracks[0]?.setTrackTime(0f)
    }

    fun hasTrack(trackIndex: Int): Boolean = animationTracks[trackIndex] != null
}
