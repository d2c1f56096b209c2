/*
 * Puts the dog straight onto the above-road level. Entry clears track 2, shows the actor at world
 * X 0 on that level and starts a SitActivity, while think steps and reset add nothing, so the
 * script does all of its work at once.
 */
package yo.nativeland.village.dog;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor;
import yo.nativeland.village.dog.sit.SitActivity;
import yo.nativeland.village.map.VillageLevel;

public final class DogEnterRoad extends DogBase {

   public DogEnterRoad() {
      super("dog");
      setDebugLogging(true);
      getCmdTransition().setInertia(SkeletonActor.InertiaMode.NO_INERTIA);
   }

   private final void placeAboveRoad() {
      getDog().showActor();
      getDog().setLevel(VillageLevel.LevelId.ABOVE_ROAD);
      getDog().setWorldX(0.0F);
      // The sit activity is started only after the level and X are set, so it begins from the new
      // spot.
      runScript(new SitActivity(), null);
   }

   /**
    * All of this script's work happens on entry; the think step and reset do nothing.
    */
   @Override
   public void onEnterHook() {
      clearTrack2();
      placeAboveRoad();
   }

   @Override
   protected void onThinkStep() {
   }

   protected void onReset() {
   }
}
