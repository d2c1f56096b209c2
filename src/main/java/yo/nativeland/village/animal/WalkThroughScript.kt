/*
 * Makes an animal cross the scene. On update it loads the animal and optionally applies a Horse
 * gait found by name as its walk override. It then places the actor just off the viewport behind
 * its walking direction, sets zOffset to 200 and queues a MoveActorCommand with exit checking.
 * detachActor clears the override.
 */
package yo.nativeland.village.animal

import rs.core.AngleUtil
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.horse.Horse

class WalkThroughScript(private val targetName: String?) : AnimalWalker("walk_through") {

    override fun detachActor() {
        animal.setWalkOverride(null)
    }

    override fun onUpdate() {
        if (!animal.isLoaded) {
            animal.loadAsync()
        }
        if (targetName != null) {
            animal.setWalkOverride(Horse.findGait(targetName))
        }
        // Starts at the off-viewport x on the side opposite direction2; unless flag 1 is set, it
        // is pushed another 200 units further out.
        actor.worldX = arenaActor.getOffViewportWorldX(AngleUtil.reverse(direction2), actor.worldZ)
        if (!hasFlag(1)) {
            actor.worldX -= AngleUtil.directionSign(direction2) * 200f
        }
        arenaActor.zOffset = 200f
        val c = MoveActorCommand()
        c.checkExit = true
        addCommand(c)
    }

    companion object
}
