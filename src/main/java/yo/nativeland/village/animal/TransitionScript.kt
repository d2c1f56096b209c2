/*
 * Moves an animal one level up (direction 3) or down (4). It queues a ZTransitionCommand that
 * plays the current level's up or down transition with the offset of the level part in that
 * direction. A callback then sets the animal's level. Any other direction throws, and
 * resolveActivity rejects every activity id.
 */
package yo.nativeland.village.animal

import rs.core.service.CrashReporter
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.nativeland.village.commands.ZTransitionCommand
import yo.nativeland.village.map.VillageLevel

class TransitionScript(private val direction: Int) : AnimalWalker("transition") {
    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.REJECT
    }

    override fun onUpdate() {
        // Required because the transition data and level parts are read from the current village
        // level.
        check(animal.villageLevel.levelId != ArenaLevel.LevelId.undefined)

        // 3 is up, 4 is down
        if (direction == 3) {
            if (animal.villageLevel.levelId == VillageLevel.LevelId.BACKYARD) {
                CrashReporter.setString("animal", animal.toString())
                CrashReporter.setString("animal.name", animal.name)
                throw IllegalStateException("up from backyard")
            }

            // The `!!` throws a bare null-pointer error when no up part exists, whereas the down
            // branch throws with the level and animal name.
            val upLevel = animal.findLevelPart(3)!!
            val transition = checkNotNull(animal.villageLevel.upTransition)
            addCommand(ZTransitionCommand(transition.animName, "motion", upLevel.offset, transition.isLoop))
            // Queued after the transition command, so the level changes only once the animation
            // command completes.
            enqueueCallback {
                animal.level = upLevel.levelId
            }
        } else if (direction == 4) {
            val downLevel = animal.findLevelPart(4) ?: run {
                val levelId = animal.level
                val animalName = animal.name
                error("down level is null, levelId=$levelId, animal=$animalName")
            }
            val transition = checkNotNull(animal.villageLevel.downTransition)
            addCommand(ZTransitionCommand(transition.animName, "motion", downLevel.offset, transition.isLoop))
            enqueueCallback {
                animal.level = downLevel.levelId
            }
        } else {
            error("Unexpected direction=$direction")
        }
        // Starts the queued transition right away within this update.
        commandQueue.processQueue()
    }
}
