/*
 * Stages a scene where a grandpa feeds a dog, with the interaction distance set to 120. The
 * grandpa side stays, whistles unless bit 1 of its flag mask is set, then queues playDogScript and
 * waits at a barrier before handing back to AI. The dog side stands, walks to its spot, queues
 * playGrandpaScript and ends the same way. Starting clears the dog's mouth attachment and marks it
 * fed, and each preparation picks a random mode.
 */
package yo.nativeland.village.interactions

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.animal.GoTargetAnimal
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.commands.StayCommand
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaBase2

class DogSausageInteraction(grandpa: GrandpaActor, dog: Dog) : FeedDogActivity("dog_eats_sausage", grandpa, dog) {

	init {
		distance = 120f
	}
	override fun onStart() {
		dog.spineObject.setAttachment("mouth", "")
		dog.setFed(true)
	}

	override fun onPrepare() {
		mode = pickRandomMode()
	}

	override fun thinkingA(s: ArenaScript) {
		require(s is GrandpaBase2)
		s.addCommand(StayCommand(false))
		if ((s.flagMask and 1) == 0) s.addPlayAnimation("dog/whistle")
		playDogScript(s)
		s.addCommand(BarrierCommand())
		s.addCommand(StayCommand(false))
		// This callback runs after the barrier and the second stay, so the activity is reset only
		// once both sides have met there.
		s.enqueueCallback {
			s.arenaActor.resetActivity()
			s.extractAI()
		}
	}

	override fun thinkingB(s: ArenaScript) {
		require(s is AnimalWalker) { "not ScriptDog, s=$s" }
		s.playPose(AnimalPose.STAND)
		s.addCommand(SetModeCommand("walk"))
		s.addScript(GoTargetAnimal(DogSpot()))
		playGrandpaScript(s)
		s.addCommand(BarrierCommand())
		s.enqueueCallback {
			s.arenaActor.resetActivity()
			s.extractAI()
		}
	}
}
