/*
 * Demo cow scene. On enter it turns on debug logging, calls clearTrack2 and builds the scene. The
 * cow is spawned, placed at x 299 and 200 below the backyard offset along z, faced in direction 2
 * and shown. A GoTargetAnimal script then sends it toward a grandma milking target, followed by
 * two delay commands.
 */
package yo.nativeland.village.cow;

import rs.lib.mp.gl.actor.Actor;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.DelayCommand;
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor;
import yo.nativeland.village.animal.GoTargetAnimal;
import yo.nativeland.village.interactions.InteractionGrandmaCowMilk;

public final class CowWanderDemo extends CowBase {
    private final void setupCowScene() {
        this.spawn(0, 0.0F, 0.0F);
        Actor cow = this.getCow();
        cow.setWorldX(cow.getWorldX() - 15.0F);
        this.setDirection2(2);
        this.getCow().setWorldX(299.0F);
        this.getCow().setWorldZ(this.getVillageArena().getVillageMap().getBackyard().getOffset() - 200.0F);
        this.getCow().setDirection(2);
        this.getCow().showActor();
        InteractionGrandmaCowMilk interaction = new InteractionGrandmaCowMilk(this.getVillageArena().getGrandma(), this.getCow());
        // The cow is tagged with the interaction's activity id before its goal script is added.
        this.getCow().setGoingActivity(interaction.getActivityId());
        this.addScript(new GoTargetAnimal(interaction.new MilkingTarget()), null);
        // Both delays are queued after the goal script, with 100000 and then 10000 passed to
        // DelayCommand.
        this.addCommand(new DelayCommand(100000L), null);
        this.addCommand(new DelayCommand(10000L), null);
    }

    protected void onExit() {
    }

    @Override
    protected void onThinkStep() {
    }

    @Override
    public void onEnterHook() {
        this.setDebugLogging(true);
        this.clearTrack2();
        this.setupCowScene();
    }
}
