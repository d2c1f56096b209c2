package yo.nativeland.village.cow;

import rs.lib.mp.gl.actor.Actor;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.DelayCommand;
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor;
import yo.nativeland.village.animal.GoTargetAnimal;
import yo.nativeland.village.interactions.InteractionGrandmaCowMilk;

public final class CowWanderDemo extends CowBase {
    private final void setupCowScene() {
        ArenaScript.spawnActor$default(this, 0, 0.0F, 0.0F, 6, null);
        Actor cow = this.getCow();
        cow.setWorldX(cow.getWorldX() - 15.0F);
        // Uses the default skeleton layer argument.
        SkeletonActor.setSkeletonLayer$default(this.getCow(), 0, 1, null);
        this.setDirection2(2);
        // The spawn x follows the landscape target, while the world x is set separately below.
        this.getCow().setSpawnX(this.getVillageArena().getModel().getLandscape().getTargetX());
        this.getCow().setWorldX(299.0F);
        // The cow is placed 200 units below the target z.
        this.getCow().setWorldZ(this.getVillageArena().getModel().getLandscape().getTargetZ() - 200.0F);
        this.getCow().setDirection(2);
        this.getCow().showActor();
        InteractionGrandmaCowMilk interaction = new InteractionGrandmaCowMilk(this.getVillageArena().getVillageModel(), this.getCow());
        // The interaction's activity is set as the going activity before the target command is
        // queued.
        this.getCow().setGoingActivity(interaction.getActivity());
        // Target is an inner class, so it is bound to this interaction.
        ArenaScript.addCommandLater$default(this, new GoTargetAnimal(interaction.new Target()), null, 2, null);
        // Two delays, 100000 and then 10000.
        ArenaScript.addCommand$default(this, new DelayCommand(100000L), null, 2, null);
        ArenaScript.addCommand$default(this, new DelayCommand(10000L), null, 2, null);
    }

    @Override
    protected void onExit() {
    }

    @Override
    protected void onThinkStep() {
    }

    @Override
    protected void setupScene() {
        // Debug logging is switched on before the scene is set up.
        this.setDebugLogging(true);
        this.clearTrack2();
        this.setupCowScene();
    }
}
