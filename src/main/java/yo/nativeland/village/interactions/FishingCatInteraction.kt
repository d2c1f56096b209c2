/*
 * Plays out a cat caught by a sleeping fisher, with both sides starting together. The cat side
 * (thinkingA) waits at a barrier, plays the busted animation and turns around. It then runs 200
 * units toward smaller X, walks back to its exact fishing spot, sits and returns to AI. The
 * grandpa side (thinkingB) discards its pending commands, plays wake and busted animations picked
 * by season, removes the persistent fishing_sleep event, randomizes the head and returns to AI.
 */
package yo.nativeland.village.interactions

import rs.core.AngleUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.Cat
import yo.nativeland.village.cat.CatBase
import yo.nativeland.village.cat.CatFishing
import yo.nativeland.village.cat.CatFishingTarget
import yo.nativeland.village.cat.ChangePoseCommand
import yo.nativeland.village.commands.ExtractAICommand
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.grandpa.GrandpaBase2
import yo.nativeland.village.human.HumanActor

class FishingCatInteraction(fishing: ArenaScript, cat: ArenaScript) : Fight(fishing, cat, Fight.StartMode.BOTH) {
	override fun thinkingA(s: ArenaScript) {
		require(s is CatFishing)
		val cat = s.arenaActor as Cat

		s.addCommand(BarrierCommand())
		s.addPlayAnimation("grandpa/fisher/fishing_busted")
		s.enqueueCallback {
			// Doing the turn in a queued callback places it after the busted animation in command
			// order, not at the moment commands are queued.
			s.direction2 = AngleUtil.oppositeDirection(s.direction2)
			cat.pose = AnimalPose.STAND
		}
		s.addCommand(SetModeCommand("run"))
		// The run target keeps Z and subtracts 200 from X, so a cat at x=500 runs to x=300.
		var targetPoint = Point2(s.arenaActor.worldX - 200f, s.arenaActor.worldZ)
		val runAwayCommand = GoCommand(targetPoint)
		runAwayCommand.setWaitCycle(true)
		s.addCommand(runAwayCommand)
		s.addCommand(SetModeCommand("walk"))
		// exact is set so the cat ends on the precise fishing position before sitting.
		var catFishingTarget = GoCommand(CatFishingTarget(s as CatBase).getPosition(cat))
		catFishingTarget.exact = true
		s.addCommand(catFishingTarget)
		s.addCommand(ChangePoseCommand(AnimalPose.SIT))
		s.addCommand(ExtractAICommand())
	}

	override fun thinkingB(s: ArenaScript) {
		check(s is GrandpaBase2)
		// Only the season id "winter" selects the winter_fishing animation set.
		val winter = s.landscapeContext.context.momentEvent.getSeasonId() == "winter"
		// Clearing first lets the barrier and wake animations run next instead of after whatever
		// was already queued.
		s.commandQueue.clear()
		s.addCommand(BarrierCommand())
		s.addPlayAnimation(if (winter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
		s.addPlayAnimation(if (winter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")

		s.enqueueCallback {
			s.eventDispatcher.removePersistent("fishing_sleep")
			s.human.setHeadVariation(HumanActor.HeadVariation.RANDOM)
		}
		s.commandQueue.add(ExtractAICommand())
	}
}
