/*
 * Abstract BaseVillageActivity that fixes its village level at construction and appends that level
 * to the inherited toString text.
 */
package yo.nativeland.village.animal

import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.map.VillageLevel

abstract class TargetScriptAnimal(level: VillageLevel.LevelId) : BaseVillageActivity() {
    init {
        this.level = level
    }

    override fun toString(): String {
        return super.toString() + ", TargetScriptAnimal(level=${level.asString})"
    }
}
