/*
 * Script for the stork that brings food. It enters from the left with a worm in its mouth, then
 * hands over to a StorkBaby interaction with the nest. When that AI detaches, it is moved to the
 * right of the nest and flies off until it is gone.
 */
package yo.nativeland.village.stork

import rs.lib.mp.script.Script
import yo.nativeland.village.commands.GoneCommand

internal class StorkArrival(private val host: StorksPart) : StorkActor() {
    private val nest: ChicksStork
        get() = host.nest

    override fun onAiDetached() {
        enqueueCallback { placeAtStart(this, it) }
        val flyLoop = FlyLoop()
        flyLoop.exitX = arenaActor.getOffViewportWorldX(2)
        addCommand(flyLoop)

        addCommand(GoneCommand())
    }

    override fun onEnterHook() {
        val stork = actor as FatherStork
        stork.prepareSpawn()
        stork.direction = 2
        stork.spineObject.setAttachment("mouth_slot", "worm")
        actor.worldPosition = flyInPosition.copy()
        actor.worldPositionXY = actor.worldPositionXY.add(leftPoint)
        val offViewportWorldX = arenaActor.getOffViewportWorldX(1)
        // Pulls the start back by whole steps of 162.5 until it is past getOffViewportWorldX(1).
        // For example, 400 beyond it gives i = 3 and ends 87.5 past it, and FlyLoop(i) then runs
        // that many loops.
        val i = ((actor.worldX - offViewportWorldX) / 162.5f).toInt() + 1
        actor.worldX -= i * 162.5f
        addCommand(FlyLoop(i))

        enqueueCallback { spawnBaby(this, stork, it) }
    }

    companion object {
        val flyInPosition = ChicksStork.nestPosition.copy().apply {
            data[1] -= 35f
            data[2] += 1f
        }

        private fun placeAtStart(arrival: StorkArrival, script: Script) {
            arrival.actor.worldPosition = flyInPosition.copy()
            val actor2 = arrival.actor
            actor2.worldPositionXY = arrival.actor.worldPositionXY.add(rightPoint)
        }
        private fun spawnBaby(arrival: StorkArrival, father: FatherStork, script: Script) {
            arrival.aiInteraction = StorkBaby(father, arrival.nest)
        }
    }
}
