/*
 * Backyard walking level. It registers two obstacle targets on its own level and returns the
 * backyard-to-bench walk as its exit animation. It also supplies two default X ranges, one
 * projected around the village tree and one around the house. These ranges are built on the first
 * getDefaultRanges call and then reused, so the landscape's projector is first used then rather
 * than in the constructor.
 */
package yo.nativeland.village.map;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.core.FloatRange;

import yo.lib.mp.gl.landscape.arena.ArenaLevel;
import yo.lib.mp.gl.landscape.arena.ArenaTarget;
import yo.nativeland.village.VillageTree;
import yo.nativeland.village.house.VillageHousePart;

public final class BackyardWalkMap extends VillageLevel {
   private final ArenaLevel.AnimSpec walkTransition = new ArenaLevel.AnimSpec("walk/transition/backyard_to_bench", true);
   private final Lazy defaultRanges;

   public BackyardWalkMap(float defaultX) {
      super(LevelId.BACKYARD, defaultX);
      // The lambda captures this local so that createDefaultRanges can reach the instance when the
      // lazy value is first read.
      BackyardWalkMap map = this;
      this.defaultRanges = LazyKt.lazy(() -> createDefaultRanges(map, defaultX));
      ArenaTarget firstTarget = new ArenaTarget(11);
      firstTarget.setLevel(this.getLevelId());
      firstTarget.setNodes(new ArenaTarget.TargetSlot[]{new ArenaTarget.TargetSlot(4, 2)});
      ArenaTarget secondTarget = new ArenaTarget(15);
      secondTarget.setLevel(this.getLevelId());
      secondTarget.setNodes(new ArenaTarget.TargetSlot[]{new ArenaTarget.TargetSlot(4, 1)});
      // The obstacle array keeps this order: the target built with 11 comes first, then the one
      // built with 15.
      this.setObstacles(new ArenaTarget[]{firstTarget, secondTarget});
   }

   private static final FloatRange[] createDefaultRanges(BackyardWalkMap map, float defaultX) {
      // Each range comes from the projector, given a world position, a constant (910 for the tree,
      // 1220 for the house) and the defaultX passed to the constructor.
      return new FloatRange[]{map.getLandscape().getProjector().projectRange(VillageTree.Companion.getDefaultPosition(), 910.0F, defaultX),
              map.getLandscape().getProjector().projectRange(VillageHousePart.Companion.getHousePosition(), 1220.0F, defaultX)};
   }

   @Override
   public ArenaLevel.AnimSpec getExitAnim() {
      return this.walkTransition;
   }

   @Override
   public FloatRange[] getDefaultRanges() {
      // The cast is needed because defaultRanges is a raw Lazy. The first call runs
      // createDefaultRanges, and later calls return the same array.
      return (FloatRange[]) this.defaultRanges.getValue();
   }
}
