/*
 * Makes the dog run along a path. Entry places the actor at the depth of navigation node 24, 40
 * units left of the root container's converted origin, faces it in direction 2, waits startDelay,
 * switches to run mode and moves it toward node 22. Think steps add nothing.
 */
package yo.nativeland.village.dog;

import rs.lib.mp.math.Point2;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor;
import yo.nativeland.village.commands.MoveActorCommand;
import yo.nativeland.village.commands.SetModeCommand;

public final class DogRunning extends DogBase {

    /**
     * Passed to addDelay on entry, before the run commands.
     */
    private final long startDelay;

    public DogRunning(long startDelay) {
        super("dog");
        this.startDelay = startDelay;
    }

    @Override
    protected void onThinkStep() {
    }

    @Override
    public void onEnterHook() {
        clearTrack2();
        Point2 p = new Point2(0.0F, 0.0F);
        Point2 nodePoint = getNav().getNode(24).getPosition();
        // Index 1 of the node position is its second coordinate, which is used as world Z.
        getActor().setWorldZ(nodePoint.getValues()[1]);
        // p is the origin (0, 0), converted by globalToLocal into root-container coordinates, and
        // 40 is subtracted from its X, so a converted X of 0 gives a screen X of -40.
        getActor().setScreenX(getRootContainer().globalToLocal(p, p).getValues()[0] - 40.0F);
        setDirection2(2);
        addDelay(startDelay);
        addCommand(new SetModeCommand("run"), null);
        addCommand(new MoveActorCommand(22), null);
        getCmdTransition().setInertia(SkeletonActor.InertiaMode.NO_INERTIA);
    }
}
