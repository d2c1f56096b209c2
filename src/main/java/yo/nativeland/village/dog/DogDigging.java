/*
 * Keeps the dog digging. Entry resets it to the stand pose and shows the actor, then each think
 * step queues a looped dig animation followed by a random pause.
 */
package yo.nativeland.village.dog;

import kotlin.random.Random;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.DelayCommand;
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand;

public final class DogDigging extends DogBase {
   public DogDigging() {
      super("dog");
   }

   @Override
   public void onEnterHook() {
      // Entering restores the stand pose and leaves the actor visible.
      getDog().resetPose();
      this.getActor().setVisible(true);
   }

   @Override
   protected void onThinkStep() {
      addCommand(new PlayAnimationCommand("idle/digs", true), null);
      // nextLong(1000) yields 0 to 999, so the dig cycles are spaced unevenly.
      addCommand(new DelayCommand(Random.Default.nextLong(1000L)), null);
   }
}
