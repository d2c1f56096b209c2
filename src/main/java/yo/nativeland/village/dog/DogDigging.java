package yo.nativeland.village.dog;

import kotlin.random.Random;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.DelayCommand;
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand;

public final class DogDigging extends DogBase {
   public DogDigging() {
      super(null, 1, null);
   }

   @Override
   protected void onStop() {
      // Stopping restores the stand pose and leaves the actor visible.
      ArenaScript.setStand$default(this, 1, 0.0F, 0.0F, 6, null);
      this.getActor().setVisible(true);
   }

   @Override
   protected void onThinkStep() {
      // Each think step queues the looping dig animation and then a delay of 0 to 999 ms, because
      // the nextLong bound is excluded.
      ArenaScript.enqueueCommand$default(this, new PlayAnimationCommand("idle/digs", true), null, 2, null);
      ArenaScript.enqueueCommand$default(this, new DelayCommand(Random.Default.nextLong(1000L)), null, 2, null);
   }
}
