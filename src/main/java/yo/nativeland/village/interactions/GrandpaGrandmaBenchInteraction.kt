/*
 * Plays grandpa's wake reaction against grandma waking on the bench: each side queues four indexed
 * animations separated by barriers, then leaves AI.
 */
package yo.nativeland.village.interactions

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.Fight.StartMode
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.nativeland.village.commands.ExtractAICommand
import yo.nativeland.village.grandma.GrandmaBenchScript
import yo.nativeland.village.grandpa.GrandpaBench

class GrandpaGrandmaBenchInteraction(a: ArenaScript, b: ArenaScript, startNow: StartMode) : Fight(a, b, startNow) {
   override fun doFinish() {
      this.scriptB.actor.pseudoZ = Float.NaN
   }

   override fun thinkingA(s: ArenaScript) {
      require(s is GrandpaBench)
      for (i in 0 until 4) {
         // Reads indices 0 to 3, so sleepReactionAnims needs at least four entries.
         s.addPlayAnimation(GrandpaBench.sleepReactionAnims[i])
         s.addCommand(BarrierCommand())
      }

      s.addPlayAnimation("bench/bench_sleep_finish")
      s.addCommand(BarrierCommand())
      s.addCommand(ExtractAICommand())
   }

   override fun thinkingB(s: ArenaScript) {
      s.enqueueCallback {
         // Grandma's pseudo depth is set to one above grandpa's worldZ; doFinish resets it to NaN.
         s.actor.pseudoZ = this.scriptA.arenaActor.worldZ + 1.0F
      }
      require(s is GrandmaBenchScript)
      for (i in 0 until 4) {
         s.addPlayAnimation(GrandmaBenchScript.wakeUpAnims[i])
         s.addCommand(BarrierCommand())
      }

      // This extra barrier gives grandma five barriers, matching the five that grandpa queues.
      s.addCommand(BarrierCommand())
      s.addCommand(ExtractAICommand())
   }
}
