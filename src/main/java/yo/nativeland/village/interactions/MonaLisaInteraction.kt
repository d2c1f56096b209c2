/*
 * Scripts grandpa painting grandma. Grandpa paints six frames with random idle pauses, while
 * grandma poses, waits at a barrier and then reacts. Each side then leaves AI.
 */
package yo.nativeland.village.interactions

import kotlin.random.Random
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.Fight.StartMode
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.nativeland.village.commands.ExtractAICommand
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.grandpa.GrandpaArtist
import yo.nativeland.village.grandma.GrandmaBenchScript

class MonaLisaInteraction(a: ArenaScript, b: ArenaScript, startNow: StartMode) : Fight(a, b, startNow) {
   override fun thinkingA(s: ArenaScript) {
      require(s is GrandpaArtist)
      s.addPlayAnimation("artist/monalisa/start")

      for (i in 0 until 6) {
         // Each frame gets an idle pause with a chance of one in three, so anywhere from zero to
         // six pauses occur.
         if (Random.nextInt(3) == 0) {
            s.addPlayAnimation(GrandpaArtist.idleFrames[i])
         }

         s.addPlayAnimation(GrandpaArtist.paintFrames[i])
      }

      // Index 6 lies past the loop, so idleFrames needs seven entries while paintFrames needs six.
      s.addPlayAnimation(GrandpaArtist.idleFrames[6])
      s.addCommand(BarrierCommand())
      s.addPlayAnimation("artist/monalisa/finish")
      s.addCommand(MoveActorCommand(9))
      s.addCommand(ExtractAICommand())
   }

   override fun thinkingB(s: ArenaScript) {
      require(s is GrandmaBenchScript) { "grandma on bench expected" }
      s.addPlayAnimation("monalisa/start")
      s.addPlayAnimation("monalisa/idle")
      s.addCommand(BarrierCommand())
      // After the barrier, grandma holds for a 3000 delay before her two reactions.
      s.addCommand(DelayCommand(3000L))
      s.addPlayAnimation("monalisa/reaction")
      s.addPlayAnimation("monalisa/reaction")
      s.addCommand(ExtractAICommand())
   }
}
