/*
 * Demo cat scene near navigation node 23. The enter hook offsets the cat 100 left and 300 along z,
 * faces it in direction 1 and shows it. Each think step queues the in-profile yawn idle animation.
 */
package yo.nativeland.village.cat;

import rs.lib.mp.math.Point2;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand;

public final class CatSnowMeowDemo extends CatBase {
    public CatSnowMeowDemo() {
        super("CatDemoSnowMeow");
    }

    @Override
    protected void onThinkStep() {
        this.addCommand(new PlayAnimationCommand("idle/yawns_in_profile", true), null);
    }

    @Override
    public void onEnterHook() {
        this.clearTrack2();
        Point2 p = this.getNav().getNode(23).getPosition();
        this.getActor().setWorldX(p.getData()[0] - 100.0F);
        this.getActor().setWorldZ(p.getData()[1] + 300.0F);
        this.getActor().setDirection(1);
        // direction2 copies the direction just set, keeping both at 1.
        this.setDirection2(this.getActor().getDirection());
        this.getActor().setVisible(true);
    }
}
