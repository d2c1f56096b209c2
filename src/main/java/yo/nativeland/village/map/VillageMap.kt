package yo.nativeland.village.map

import rs.core.FloatRange
import rs.lib.mp.geom.NavGraph
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.Level

class VillageMap(nav: NavGraph) : Level() {
    override val levels: Array<ArenaLevel>

    val flock: BackyardWalkMap
    val benchLevel: BenchLevel
    val roadLevel: RoadWalkMap
    val treeLevel: TreeWalkMap
    val aboveRoadLevel: VillageLevel
    private val belowRoadLevel: VillageLevel
    /** The house's porch, on the backyard's depth (the house stands on the backyard). */
    val porchLevel: VillageLevel
    val gap = 100f

    /** The lowest (nearest) walk level, below the road: the cow's lower-level release lands there. */
    val lowerLevel: VillageLevel
        get() = belowRoadLevel

    /** The arena's depth span, from the nearest level's depth to the farthest's. */
    val zRange: FloatRange
        get() = FloatRange(levels.minOf { it.offset }, levels.maxOf { it.offset })

    /** The grass line is the nearest level; the grass band starts [grassOffset] (the level gap) in front of it. */
    val grassLine: ArenaLevel
        get() = levels.minBy { it.offset }
    val grassOffset: Float
        get() = gap

    val birdLevels: Array<ArenaLevel>

    /**
     * Built once on first access from the levels array.
     */
    val levelIds: Array<ArenaLevel.LevelId> by lazy {
        collectLevelIds()
    }

    init {
        // The flock level's position is the second coordinate of nav node 11.
        flock = BackyardWalkMap(nav.getNode(11).position.data[1])
        porchLevel = VillageLevel(VillageLevel.LevelId.PORCH, flock.offset)

        benchLevel = BenchLevel(1090f)
        treeLevel = TreeWalkMap(910f)
        roadLevel = RoadWalkMap(730f)
        aboveRoadLevel = VillageLevel(VillageLevel.LevelId.ABOVE_ROAD, 820f)
        belowRoadLevel = VillageLevel(VillageLevel.LevelId.BELOW_ROAD, 660f)

        // levels and levelIds report levels in this order; the porch lies behind the backyard.
        levels = arrayOf(porchLevel, flock, benchLevel, treeLevel, aboveRoadLevel, roadLevel, belowRoadLevel)
        // Random picks come only from these four levels. roadLevel and belowRoadLevel are never
        // chosen.
        birdLevels = arrayOf(flock, benchLevel, treeLevel, aboveRoadLevel)
    }

    private fun collectLevelIds(): Array<ArenaLevel.LevelId> = Array(levels.size) { index ->
        levels[index].baseId
    }

    /** The backyard level (the flock's). */
    val backyard: BackyardWalkMap
        get() = flock

    fun getLevelById(id: ArenaLevel.LevelId): VillageLevel {
        return findLevel(id) as VillageLevel
    }

    fun levelIdFromString(stringId: String): VillageLevel.LevelId {
        // Throws if no level matches the string or the match is not a VillageLevel.
        val level = findLevelById(stringId) as? VillageLevel ?: throw IllegalStateException("level not found for $stringId")
        check(level.levelId != ArenaLevel.LevelId.undefined)
        return level.levelId
    }

    fun pickRandomLevel(): VillageLevel {
        return Level.pickRandomLevel(birdLevels) as VillageLevel
    }

    /** The yard: the backyard level, where the cow grazes and grandma milks her. */
    fun getYard(): VillageLevel = backyard

    /** The level the household's life goes on at: the yard. */
    val currentLevel: VillageLevel
        get() = backyard

    companion object {

    }
}
