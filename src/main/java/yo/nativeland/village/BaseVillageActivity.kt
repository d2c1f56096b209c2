package yo.nativeland.village

import rs.core.AngleUtil
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor

abstract class BaseVillageActivity : ArenaTarget {
    constructor() : super()

    constructor(f: Float, levelId: ArenaLevel.LevelId) : super(f, levelId)

    /** How strongly the activity is preferred when an actor's next activity is picked. */
    var priority = 0

    /** How long one run of the activity lasts, in seconds; 0 leaves it to the script. */
    var duration = 0

    /** How many times the activity's action plays in one run. */
    var repeat = 0

    /** Whether the activity's action loops until the script ends it. */
    var loop = false

    /** Playback speed of the activity's animation; negative keeps the actor's own. */
    var speed = 1f

    /** How many actors may use the activity's spot at once; 0 for no limit. */
    var capacity = 0

    fun isFinished(): Boolean {
        return !keepAlive && checkFinished()
    }

    fun buildScript(arenaActor: SkeletonActor): Script {
        return createScript()
    }

    /**
     * By default an activity counts as finished at once; subclasses override this to last longer.
     */
    protected open fun checkFinished(): Boolean {
        return true
    }

    protected abstract fun createScript(): Script

    /** How near the actor's offset on the spot the activity starts (grandma's knitting seat). */
    var startDistance = 0f

    /** How far from the spot the actor may be before the activity is given up. */
    var maxDistance = 0f

    var isLooped: Boolean
        get() = loop
        set(value) {
            loop = value
        }

    /** How near, in world units, an actor must come to the activity's spot to take it. */
    var radius = 0f

    /** Whether the spot stays taken by one actor, so no other activity on the same node runs at once. */
    private var exclusiveSpot = false

    /** A kept-alive activity never counts as finished by itself: its scripts end it. */
    private var keepAlive = false

    /** Whether the actor turns to face the target on arrival; otherwise it keeps its own facing. */
    fun setFaceTarget(value: Boolean) {
        keepDirection = !value
    }

    /** [direction] from a sign: below 0 faces left, else right. */
    fun setDirection(sign: Float) {
        direction = AngleUtil.directionOf(sign)
    }

    /** [speed] given as a whole number. */
    fun setSpeed(value: Int) {
        speed = value.toFloat()
    }

    fun setExclusive(value: Boolean) {
        exclusiveSpot = value
    }

    fun setKeepAlive(value: Boolean) {
        keepAlive = value
    }

    /** The spot the activity takes its node, offsets, level and facing from. */
    var target: ArenaTarget? = null
        set(value) {
            field = value
            if (value != null) {
                nodeId = value.nodeId
                xOffset = value.xOffset
                zOffset = value.zOffset
                level = value.level
                direction = value.direction
            }
        }

    /** Whether the activity's script starts at once on arrival, with no wait for the actor's turn. */
    var autoStart = false
}
