/*
 * Walks grandpa around the house in a fixed queued sequence. Entry scales his skeleton to 10, puts
 * him at node 34, and queues a rotation toward direction 1. doStart starts walking. Each think
 * step queues two legs: a move to node 45 and then node 11, a wait for half a track cycle, and
 * four Z-transition animations stepping through 0, 45 and 90 and back. Transitions use no inertia,
 * and debug logging is on for this script.
 */
package yo.nativeland.village.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.WaitTracksCommand
import yo.nativeland.village.human.ScriptHuman
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.nativeland.village.human.RotateHumanCommand
import rs.core.AngleUtil
import yo.nativeland.village.commands.ZTransitionCommand

class GrandpaWalkAroundHouse : GrandpaBase2("grandpa_walk_around_house") {
    init {
        cmdTransition.inertia = SkeletonActor.InertiaMode.NO_INERTIA
        debugLogging = true
    }

    override fun onThinkStep() {
        addCommand(MoveActorCommand(45))
        val wait1 = WaitTracksCommand()
        // Waiting for half a track cycle lets the walk reach a cycle point before the first
        // transition animation is queued behind it.
        wait1.setWaitHalfCycle(true)
        addCommand(wait1)
        // The first leg uses the "from_" animation names. In each leg, only the middle step (45 to
        // 90) passes true as the third argument.
        addCommand(ZTransitionCommand("walk/0_to_from_45", "all", false))
        addCommand(ZTransitionCommand("walk/from_45_to_from_90", "all", true))
        addCommand(ZTransitionCommand("walk/from_90_to_from_45", "all", false))
        addCommand(ZTransitionCommand("walk/from_45_to_0", "all", false))
        // The second leg repeats the pattern toward node 11 with the plain 0/45/90 animation
        // names.
        addCommand(MoveActorCommand(11))
        val wait2 = WaitTracksCommand()
        wait2.setWaitHalfCycle(true)
        addCommand(wait2)
        addCommand(ZTransitionCommand("walk/0_to_45", "all", false))
        addCommand(ZTransitionCommand("walk/45_to_90", "all", true))
        addCommand(ZTransitionCommand("walk/90_to_45", "all", false))
        addCommand(ZTransitionCommand("walk/45_to_0", "all", false))
    }

    override fun doStart() {
        super.doStart()
        startWalking()
    }

    override fun onEnterHook() {
        arenaActor.setSpineScale(10f)
        setPositionToNode(34)
        // directionToAngle(1) is truncated to Int and wrapped in RunScriptCommand, so the turn
        // runs as a queued script after the node placement.
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(1).toInt())))
    }

    companion object
}
