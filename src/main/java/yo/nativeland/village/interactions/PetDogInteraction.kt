/*
 * Runs a petting scene on a bench, where the thinkingA side must be a dog script and the thinkingB
 * side a grandpa or grandma bench script, picked by the ElderVillager value. The villager side
 * queues one pet action behind a barrier. On its next call it returns to AI and sets a shared
 * flag. After each barrier the dog side allows head movement, plays the petting and lie animations
 * and waits 1000. Once it sees the flag, it returns to AI too.
 */
package yo.nativeland.village.interactions

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.nativeland.village.commands.ExtractAICommand
import yo.nativeland.village.dog.DogBase
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.grandma.GrandmaBenchScript
import yo.nativeland.village.grandpa.GrandpaBench

class PetDogInteraction(villager: ArenaScript, dog: ArenaScript, private val human: ElderVillager) : Fight(villager, dog, Fight.StartMode.BOTH) {
	private var finished3 = false
	/**
	 * Starting at 1, the villager pets once and leaves on its second think call.
	 */
	private var petsLeft = 1

	override fun thinkingA(s: ArenaScript) {
		require(s is DogBase)

		if (finished3) {
			s.commandQueue.add(ExtractAICommand())
			return
		}

		s.addCommand(BarrierCommand())
		val dog = s
		s.addCommand(dog.AllowHeadCommand(true))
		s.addCommand(dog.PetAnimCommand(if (human == ElderVillager.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
		s.addCommand(dog.PetAnimCommand("idle/lie_default"))
		s.addCommand(DelayCommand(1000))
	}

	override fun thinkingB(s: ArenaScript) {
		if (petsLeft == 0) {
			s.commandQueue.add(ExtractAICommand())
			finished3 = true
			return
		}
		petsLeft--
		s.addCommand(BarrierCommand())
		if (human == ElderVillager.GRANDPA) {
			check(s is GrandpaBench)
			s.addCommand(s.ActionCommand("bench/pet_dog"))
		} else if (human == ElderVillager.GRANDMA) {
			check(s is GrandmaBenchScript)
			s.addCommand(s.BenchActionCommand("bench/pet_dog"))
		}
	}
}
