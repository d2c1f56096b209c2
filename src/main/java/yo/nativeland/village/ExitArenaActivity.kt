/*
 * An activity that sends an actor out of view. Its target x is the world x just off the viewport
 * in the actor's facing direction. Its script calls the optional callback before it queues an exit
 * command.
 */
package yo.nativeland.village

import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.nativeland.village.animal.VillageAnimal
import yo.nativeland.village.commands.ExitCommand

class ExitArenaActivity(arenaActor: ArenaActor, exitCallback: ((ArenaScript) -> Unit)? = null) : BaseVillageActivity() {
    private val exitCallback: ((ArenaScript) -> Unit)? = exitCallback

    init {
        enabled = false
        val worldX = arenaActor.direction.let { arenaActor.getOffViewportWorldX(it) }
        targetX = worldX
        val villageAnimal = arenaActor as? VillageAnimal
        // A VillageAnimal passes on its level. Any other actor passes on its current depth as the
        // target z.
        if (villageAnimal != null) {
            level = villageAnimal.level
        } else {
            targetZ = arenaActor.worldZ
        }
    }

    override fun createScript(): Script {
        return object : ArenaScript("exit") {
            override fun doStart() {
                val callback = this@ExitArenaActivity.exitCallback
                callback?.invoke(this)
                addCommand(ExitCommand())
            }
        }
    }
}
