/*
 * Tree walking level with two obstacle targets built with 8 on its own level, at X offsets 200 and
 * 600 with different slots. Entering plays the tree-to-bench walk and exiting plays the
 * tree-to-above-road walk.
 */
package yo.nativeland.village.map;

import yo.lib.mp.gl.landscape.arena.ArenaLevel;
import yo.lib.mp.gl.landscape.arena.ArenaTarget;

public final class TreeWalkMap extends VillageLevel {
   private final ArenaLevel.AnimSpec bechTransition = new ArenaLevel.AnimSpec("walk/transition/tree_to_bench", false);
   private final ArenaLevel.AnimSpec roadTransition = new ArenaLevel.AnimSpec("walk/transition/tree_to_above_road", false);

   public TreeWalkMap(float defaultX) {
      super(LevelId.TREE, defaultX);
      ArenaTarget firstTarget = new ArenaTarget(8);
      firstTarget.setLevel(this.getLevelId());
      // Apart from the slot, the X offset is what tells the two obstacles apart along the level.
      firstTarget.setXOffset(200.0F);
      firstTarget.setNodes(new ArenaTarget.TargetSlot[]{new ArenaTarget.TargetSlot(3, 2)});
      ArenaTarget secondTarget = new ArenaTarget(8);
      secondTarget.setLevel(this.getLevelId());
      secondTarget.setXOffset(600.0F);
      secondTarget.setNodes(new ArenaTarget.TargetSlot[]{new ArenaTarget.TargetSlot(4, 0)});
      this.setObstacles(new ArenaTarget[]{firstTarget, secondTarget});
   }

   /**
    * Exit returns roadTransition and enter returns bechTransition; swapping them would play the
    * other clip on each move.
    */
   @Override
   public ArenaLevel.AnimSpec getExitAnim() {
      return this.roadTransition;
   }

   @Override
   public ArenaLevel.AnimSpec getEnterAnim() {
      return this.bechTransition;
   }
}
