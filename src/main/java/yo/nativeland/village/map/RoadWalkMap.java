/*
 * Road walking level with two obstacle targets on its own level, both built with 0 and differing
 * only in their slot, and the above-road-to-tree walk as its enter animation.
 */
package yo.nativeland.village.map;

import yo.lib.mp.gl.landscape.arena.ArenaLevel;
import yo.lib.mp.gl.landscape.arena.ArenaTarget;

public final class RoadWalkMap extends VillageLevel {
   private final ArenaLevel.AnimSpec walkTransition = new ArenaLevel.AnimSpec("walk/transition/above_road_to_tree", false);

   public RoadWalkMap(float defaultX) {
      super(LevelId.ROAD, defaultX);
      ArenaTarget firstTarget = new ArenaTarget(0);
      firstTarget.setLevel(this.getLevelId());
      firstTarget.setNodes(new ArenaTarget.TargetSlot[]{new ArenaTarget.TargetSlot(3, 1)});
      ArenaTarget secondTarget = new ArenaTarget(0);
      secondTarget.setLevel(this.getLevelId());
      secondTarget.setNodes(new ArenaTarget.TargetSlot[]{new ArenaTarget.TargetSlot(3, 2)});
      this.setObstacles(new ArenaTarget[]{firstTarget, secondTarget});
   }

   /**
    * Only the enter animation is overridden here; the exit animation is whatever VillageLevel
    * returns.
    */
   @Override
   public ArenaLevel.AnimSpec getEnterAnim() {
      return this.walkTransition;
   }
}
