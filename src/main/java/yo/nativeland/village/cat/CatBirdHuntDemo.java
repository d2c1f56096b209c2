/*
 * Demo cat scene. On enter it places the cat left of navigation node 8, faces it in direction 2,
 * shows it and plays the tree bird-catch animation on track 0 from partway in. Its think step does
 * nothing, so that one animation drives the scene.
 */
package yo.nativeland.village.cat;

import rs.lib.mp.math.Point2;
import rs.lib.mp.spine.SpineTrackEntry;

import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData;

public final class CatBirdHuntDemo extends CatBase {
    public CatBirdHuntDemo() {
        super("CatDemoBirdHunt");
    }

    @Override
    protected void onThinkStep() {
    }

    @Override
    public void onEnterHook() {
        this.clearTrack2();
        Point2 p = this.getNav().getNode(8).getPosition();
        // x is shifted 120 units left of the node; z matches the node exactly.
        this.getActor().setWorldX(p.getData()[0] - 120.0F);
        this.getActor().setWorldZ(p.getData()[1]);
        this.getActor().setDirection(2);
        this.setDirection2(2);
        this.getActor().setVisible(true);
        SpineTrackEntry entry = this.getAnimationTracks().playTrackAnimation(0, new AnimationData("scene/tree/up_catch_bird", false, false, false, 0.0F, Float.NaN, Float.NaN, false));
        // The track time can only be set on a real entry, so a null result fails loudly here.
        if (entry == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // start the animation 120 frames in (30 frames per second)
        entry.setTrackTime(120 / 30.0F);
    }
}
