/*
 * Keeps a seated dog howling at intervals. Entry clears track 2 and queues the default sit pose,
 * then each think step queues a howl followed by a random pause of 0 to 999.
 */
package yo.nativeland.village.dog;

import kotlin.random.Random;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.DelayCommand;
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand;

public final class DogSitIdle extends DogBase {

   public DogSitIdle() {
      super("dog");
   }

   @Override
   public void onEnterHook() {
      // On entry, track 2 is cleared and the default sit pose is queued.
      clearTrack2();
      addCommand(new PlayAnimationCommand("sit/default"), null);
   }

   @Override
   protected void onThinkStep() {
      addCommand(new HowlCommand(), null);
      addCommand(new DelayCommand(Random.Default.nextLong(1000L)), null);
   }
}
