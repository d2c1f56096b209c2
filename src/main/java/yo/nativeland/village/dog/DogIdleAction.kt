/*
 * Picks the dog's idle move at a stop: with 70% chance it leaves offscreen, otherwise it queues a
 * turn to face back, and then it finishes at once.
 */
package yo.nativeland.village.dog

import kotlin.random.Random
import rs.core.AngleUtil
import rs.lib.mp.script.Script
import yo.nativeland.village.animal.AnimalWalker

class DogIdleAction(private val roam: DogRoam) : Script() {

    protected override fun doStart() {
        if(Random.nextFloat() < 0.7f) {
            roam.runScript(AnimalWalker.ExitOffscreenScript())
        } else {
            roam.addCommand(roam.TurnCommand(AngleUtil.reverse(roam.direction2)))
        }
        finish()
    }
}
