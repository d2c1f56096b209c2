/*
 * Random idle behaviour for a walking cat. Each think step makes one weighted random pick among
 * four choices: a tail script, a sniff script, or a look-face or look-around animation command.
 * The constructor sets the spawn chance to 0.8, and the enter hook does nothing.
 */
package yo.nativeland.village.cat;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.core.random.RandomUtils;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand;
import yo.nativeland.village.RandomRepeatActivity;

public final class CatRandomActor extends RandomRepeatActivity {
    /**
     * Each helper wraps one choice as a Unit-returning function, so it can be passed as a Kotlin
     * Function0 to the weighted picker.
     */
    private static final Unit startTailWalk(CatRandomActor actor) {
        // Adds a CatTailActor script under this one rather than playing an animation directly.
        actor.addScript(new CatTailActor(), null);
        return Unit.INSTANCE;
    }

    private static final Unit startLookFaceTracks(CatRandomActor actor) {
        actor.addCommand(new PlayAnimationCommand(1, "walk/tracks/look_face", false, false), null);
        return Unit.INSTANCE;
    }

    private static final Unit startLookAroundTracks(CatRandomActor actor) {
        actor.addCommand(new PlayAnimationCommand(1, "walk/tracks/look_around", false, false), null);
        return Unit.INSTANCE;
    }

    private static final Unit startSniffWalk(CatRandomActor actor) {
        actor.addScript(new CatSniffActor(), null);
        return Unit.INSTANCE;
    }

    public CatRandomActor() {
        this.setSpawnChance(0.8F);
    }

    @Override
    public void onEnterHook() {
    }

    @Override
    protected void onThinkStep() {
        // All four weights are 0.2, so the pick favours no branch over another.
        RandomUtils.INSTANCE.runRandomWeighted(TuplesKt.to(0.2F, (Function0)(() -> {
            return startTailWalk(this);
        })), TuplesKt.to(0.2F, (Function0)(() -> {
            return startLookFaceTracks(this);
        })), TuplesKt.to(0.2F, (Function0)(() -> {
            return startLookAroundTracks(this);
        })), TuplesKt.to(0.2F, (Function0)(() -> {
            return startSniffWalk(this);
        })));
    }
}
