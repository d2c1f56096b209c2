/*
 * Runs grandma petting the cat on the bench for two pets. Both think methods share remainingPets,
 * introStep and petsDone. The cat side spends one pet per turn and ends the run, and the grandma
 * side mirrors it with matching barriers. Each side queues its intro only until introStep reaches
 * 2. doFinish detaches a cat that is still hidden and clears grandma's pseudo depth.
 */
package yo.nativeland.village.interactions

import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.Fight.StartMode
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.nativeland.village.cat.CatGrandmaPet
import yo.nativeland.village.commands.ExtractAICommand
import yo.nativeland.village.commands.PlaySoundCommand
import yo.nativeland.village.grandma.GrandmaBenchScript

class PetCatInteraction(a: ArenaScript, b: ArenaScript) : Fight(a, b, StartMode.BOTH) {
   private var remainingPets = 2

   private var introStep = 0

   private var petsDone: Boolean = false

   override fun doFinish() {
      val catScript: ArenaScript = this.scriptA
      check(catScript is CatGrandmaPet)
      if (catScript.isHidden) {
         catScript.removeFromSlot()
      }

      val grandmaScript: ArenaScript = this.scriptB
      check(grandmaScript is GrandmaBenchScript)
      grandmaScript.actor.pseudoZ = Float.NaN
   }

   override fun thinkingA(s: ArenaScript) {
      require(s is CatGrandmaPet)
      if (this.remainingPets == 0) {
         s.commandQueue.add(ExtractAICommand())
         this.petsDone = true
         return
      }

      // When turns alternate starting with the cat: its first turn takes the count from 2 to 1 and
      // plays the intro, grandma's first turn plays hers, the cat's second turn spends the last
      // pet and queues the end, and its third turn leaves AI and sets petsDone.
      this.remainingPets += -1
      if (this.introStep != 2) {
         s.attachToSlot()
         s.addCommand(BarrierCommand())
         s.addPlayAnimation("grandma/pet/call_cat")
         s.addCommand(BarrierCommand())
         val meowSound: PlaySoundCommand = PlaySoundCommand("core/cat-01")
         meowSound.setSoundId(500L)
         meowSound.setVolume(0.1F)
         s.addCommand(meowSound)
         s.addPlayAnimation("grandma/pet/start")
         this.introStep++
      }

      s.addCommand(BarrierCommand())
      val purrSound: PlaySoundCommand = PlaySoundCommand("village/cat_purr_long.ogg")
      purrSound.setSoundId(500L)
      s.addCommand(purrSound)
      s.addPlayAnimation("grandma/pet/pet_cat")
      if (this.remainingPets == 0) {
         s.addCommand(BarrierCommand())
         s.addPlayAnimation("grandma/pet/end")
         s.addScript(PetCatEndScript(s))
      }
   }

   override fun thinkingB(s: ArenaScript) {
      check(s is GrandmaBenchScript)
      if (this.petsDone) {
         s.commandQueue.add(ExtractAICommand())
         return
      }

      if (this.introStep != 2) {
         // Grandma's pseudo depth comes from nav node 34: the node's second coordinate plus 65,
         // minus one.
         s.actor.pseudoZ = s.nav.getNode(34).position[1] + 65.0F - 1
         s.addCommand(BarrierCommand())
         s.addPlayAnimation("cat/pet/call")
         s.addCommand(BarrierCommand())
         s.addPlayAnimation("cat/pet/start")
         this.introStep++
      }

      s.addCommand(BarrierCommand())
      s.addPlayAnimation("cat/pet/default")
      if (this.remainingPets == 0) {
         s.addCommand(BarrierCommand())
         s.addPlayAnimation("cat/pet/end")
      }
   }

   class PetCatEndScript(private val catScript: ArenaScript) : Script() {
      override fun doStart() {
         (catScript as CatGrandmaPet).removeFromSlot()
         val actor = catScript.arenaActor
         // Moves the cat left by its scaled rest offset: with restPosition[0] at 20 and
         // screenScale at 0.5, screenX drops by 10.
         actor.screenX = actor.screenX - CatGrandmaPet.restPosition[0] * actor.screenScale
         actor.playAnimation(0, "idle/default")
         this.finish()
      }
   }
}
