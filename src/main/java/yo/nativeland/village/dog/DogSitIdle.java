package yo.nativeland.village.dog;

import kotlin.random.Random;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.DelayCommand;
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand;

public final class DogSitIdle extends DogBase {

   public DogSitIdle() {
      super(null, 1, null);
   }

   @Override
   protected void onStop() {
      // On stop, track 2 is cleared and the default sit pose is queued.
      clearTrack2();
      ArenaScript.enqueueCommand$default(this, new PlayAnimationCommand("sit/default"), null, 2, null);
   }

   @Override
   protected void onThinkStep() {
      // Each think step howls and then waits 0 to 999 ms; the nextLong bound is exclusive.
      ArenaScript.enqueueCommand$default(this, new HowlCommand(), null, 2, null);
      ArenaScript.enqueueCommand$default(this, new DelayCommand(Random.Default.nextLong(1000L)), null, 2, null);
   }
}
