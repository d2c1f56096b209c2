package yo.nativeland.village.map

import rs.core.FloatRange
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.core.Landscape

open class VillageLevel(id: LevelId, position: Float) : ArenaLevel(id, position) {
    val levelId = id

    val id: LevelId
        get() = levelId

    /** The x span actors walk in on this level. */
    fun getWalkArea(): FloatRange = walkRange

    /** The level's depth. */
    fun getWorldZ(): Float = offset

    lateinit var walkRange: FloatRange

    override fun populate(landscape: Landscape) {
        // The walk range is 1000 screen units centred 100 units left, converted by the projector
        // scale at this depth. For example, scale 2 gives -300..200.
        val dh = 500f / landscape.projector.getScaleAtDepth(offset)
        val shift = -100f / landscape.projector.getScaleAtDepth(offset)
        walkRange = FloatRange(-dh + shift, dh + shift)
    }

    /**
     * Direction 2 walks from start to end. Any other value walks the range reversed.
     */
    /** The walk up to the level above (direction 3) and down to the one below (4). */
    val upTransition: ArenaLevel.AnimSpec?
        get() = enterAnim
    val downTransition: ArenaLevel.AnimSpec?
        get() = exitAnim

    fun getWalkMin(direction: Int) = when (direction) {
        2 -> walkRange.getStart()
        else -> walkRange.getEnd()
    }

    fun getWalkMax(direction: Int) = when (direction) {
        2 -> walkRange.getEnd()
        else -> walkRange.getStart()
    }

    enum class LevelId : ArenaLevel.LevelId {
        /** In front of the house, where an animal stands after a reset. */
        PORCH,
        BACKYARD,
        BENCH,
        TREE,
        ROAD,
        ABOVE_ROAD,
        BELOW_ROAD;

        private var commands: Array<ArenaTarget> = arrayOf()

        val lowerName: String
            get() = name.lowercase()

        override val asString: String
            get() = lowerName
    }

    companion object {

    }
}
