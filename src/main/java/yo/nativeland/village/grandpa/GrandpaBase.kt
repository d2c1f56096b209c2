package yo.nativeland.village.grandpa

import rs.lib.mp.math.Point2
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.human.ScriptHuman

abstract class GrandpaBase(id: String) : ScriptHuman(id) {
    init {
        setAutoStart(true)
    }

    protected fun prepareStart() {
        human.stopTracks()
        human.standDirection = 1
        actor.direction = 1
        // Always starts at node 53 facing direction 1, then routes exactly to node 2 with no
        // offset and stops there.
        actor.worldPositionXZ = nav.getNode(53).position
        val command = RouteToNodeCommand(2, Point2(0f, 0f))
        command.setAlt(true)
        command.setStop(true)
        command.setExact(true)
        addCommand(command)
    }
}
