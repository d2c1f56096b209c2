/*
 * Chooses how a cat sits. Each think step makes one weighted random pick between a plain sit
 * script and the front-lick or back-lick sit scripts, and adds the chosen script under this one.
 * The spawn chance is 0.8, and the enter hook does nothing.
 */
package yo.nativeland.village.cat.sit;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.core.random.RandomUtils;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.nativeland.village.RandomRepeatActivity;

public final class CatSitActor extends RandomRepeatActivity {
    private static final Unit startSit(CatSitActor actor) {
        actor.addScript(new Sit(), null);
        return Unit.INSTANCE;
    }

    private static final Unit startSitLickFront(CatSitActor actor) {
        actor.addScript(new SitLickFront(), null);
        return Unit.INSTANCE;
    }

    private static final Unit startSitLickBack(CatSitActor actor) {
        actor.addScript(new SitLickBack(), null);
        return Unit.INSTANCE;
    }

    public CatSitActor() {
        this.setSpawnChance(0.8F);
    }

    @Override
    public void onEnterHook() {
    }

    @Override
    protected void onThinkStep() {
        // Weights of 0.5, 0.1 and 0.1 make a plain sit five times as likely as either lick
        // variant.
        RandomUtils.INSTANCE.runRandomWeighted(TuplesKt.to(0.5F, (Function0)(() -> {
            return startSit(this);
        })), TuplesKt.to(0.1F, (Function0)(() -> {
            return startSitLickFront(this);
        })), TuplesKt.to(0.1F, (Function0)(() -> {
            return startSitLickBack(this);
        })));
    }
}
