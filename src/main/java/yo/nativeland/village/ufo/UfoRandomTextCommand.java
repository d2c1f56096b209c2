/*
 * Fly command whose animation name is drawn at random from Ufo's fly animations on every
 * getAnimationName call, so two calls can differ; update2 only defers to FlyCommand.
 */
package yo.nativeland.village.ufo;

import rs.core.random.RandomUtils;

import yo.lib.mp.gl.landscape.arena.command.FlyCommand;

public final class UfoRandomTextCommand extends FlyCommand {
   public UfoRandomTextCommand(float duration) {
      super(duration);
   }

   @Override
   public String getAnimationName() {
      return RandomUtils.requireRandomElement(Ufo.Companion.getFlyAnimations());
   }

   @Override
   public void update2(float dt) {
      super.update2(dt);
   }
}
