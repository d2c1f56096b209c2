/*
 * Walks the horse into the scene. Entry clears track 2, resets the pose, sets direction 2, places
 * the horse off to one side, turns off interaction and queues a walk to X -200. Think steps and
 * reset add nothing.
 */
package yo.nativeland.village.horse;

import rs.core.AngleUtil;
import rs.lib.mp.math.Point2;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor;
import yo.nativeland.village.commands.GoCommand;

public final class HorseEnterScene extends HorseBase {
    private final void enterWalk() {
        this.getHorse().resetPose();
        this.setDirection2(2);
        // X is toAngle(direction) times -400, so an angle value of 1 gives X -400; Z is taken from
        // the backyard offset.
        getHorse().setWorldPositionXZ(new Point2(AngleUtil.toAngle(this.getHorse().getDirection()) * -400.0F, this.getVillageArena()
                        .getVillageMap()
                        .getBackyard()
                        .getOffset()));
        this.getHorse().setInteractive(false);
        // The target keeps the actor's current world Z, so the walk runs along X only.
        GoCommand goCommand = new GoCommand(new Point2(-200.0F, this.getActor().getWorldZ()));
        // Both flags are set before the command is enqueued, so the queued command carries them.
        goCommand.setStopAtEnd(true);
        goCommand.setWaitCycle(true);
        this.enqueueCommand(goCommand);
    }

    @Override
    protected void onThinkStep() {
    }

    protected void onReset() {
    }

    @Override
    public void onEnterHook() {
        clearTrack2();
        this.enterWalk();
    }

    {
        // Instance initializer: it runs on every construction, so each instance has debug logging
        // on.
        this.setDebugLogging(true);
    }
}
