/*
 * Puts grandpa to sleep on the bench beside grandma. Grandma's first turn queues her falling
 * asleep and idling, and grandpa keeps queuing his sleep command. Grandma's second turn wakes her
 * and sets sleepFinished, which grandpa's next turn turns into leaving AI.
 */
package yo.nativeland.village.interactions

import kotlin.random.Random
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.Fight.StartMode
import yo.nativeland.village.commands.ExtractAICommand
import yo.nativeland.village.grandma.GrandmaBenchScript
import yo.nativeland.village.grandpa.GrandpaBench

class GrandpaBenchSleepInteraction(a: ArenaScript, b: ArenaScript, startNow: StartMode) : Fight(a, b, startNow) {
   private var sleepFinished: Boolean = false

   private var sleepStarted: Boolean = false

   override fun doFinish() {
      this.scriptA.actor.pseudoZ = Float.NaN
   }

   override fun thinkingA(s: ArenaScript) {
      require(s is GrandpaBench)
      // Grandpa's pseudo depth is tied to one above grandma's worldZ; doFinish clears it back to
      // NaN.
      s.enqueueCallback {
         s.actor.pseudoZ = this.scriptB.arenaActor.worldZ + 1.0F
      }
      if (this.sleepFinished) {
         s.addCommand(ExtractAICommand())
      } else {
         s.addCommand(s.SleepCommand())
      }
   }

   override fun thinkingB(s: ArenaScript) {
      require(s is GrandmaBenchScript)
      if (this.sleepStarted) {
         s.addPlayAnimation("bench/sleep_finish")
         s.addCommand(ExtractAICommand())
         this.sleepFinished = true
      } else {
         s.addPlayAnimation("bench/sleep_start")
         // Gives 5 or 6, and the loop adds the idle animation repeat plus one times, so grandma
         // idles 6 or 7 times.
         val repeat: Int = Random.nextInt(5, 7)
         if (0 <= repeat) {
            var i: Int = 0

            while (true) {
               s.addPlayAnimation("bench/sleep_idle")
               if (i == repeat) {
                  break
               }

               i++
            }
         }

         this.sleepStarted = true
      }
   }
}
