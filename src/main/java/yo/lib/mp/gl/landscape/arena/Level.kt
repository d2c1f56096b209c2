/*
 * Holds an ordered array of arena levels and finds them by id object, by id string or by neighbour
 * in a direction. initLevels must run first, because each level's range queries read the part its
 * init stores.
 */
package yo.lib.mp.gl.landscape.arena

import rs.core.AngleUtil
import rs.core.random.RandomUtils

abstract class Level {
    abstract val levels: Array<ArenaLevel>

    fun initLevels(landscape: ArenaPart) {
        levels.forEach {
            it.init(landscape)
        }
    }

    fun findLevelById(id: String) = levels.firstOrNull { it.baseId.asString == id }

    /**
     * Unlike findLevel, this throws IllegalStateException naming the id when no level matches.
     */
    fun getLevel(id: ArenaLevel.LevelId) = checkNotNull(findLevel(id)) { "level not found id=${id.asString}" }

    fun findLevel(id: ArenaLevel.LevelId) = levels.firstOrNull { it.baseId == id }

    companion object LevelCompanion {
        fun findNextLevel(levels: Array<ArenaLevel>, levelId: ArenaLevel.LevelId, direction: Int): ArenaLevel? {
            // Only directions 3 and 4 are accepted; any other value throws IllegalStateException.
            check(direction == 3 || direction == 4) { "Unexpected direction=$direction" }
            val nextLevel = levels.firstOrNull { it.baseId == levelId } ?: return null

            val index = levels.indexOf(nextLevel)
            // Stepping off either end returns null, that is direction 3 at index 0 or direction 4
            // at the last index; array order defines which levels are neighbours.
            if (index == 0 && direction == 3 || index == levels.size - 1 && direction == 4) return null
            return levels[index + AngleUtil.directionOffset(direction)]
        }

        fun pickRandomLevel(levels: Array<ArenaLevel>): ArenaLevel {
            return RandomUtils.requireRandomElement(levels)
        }
    }

}
