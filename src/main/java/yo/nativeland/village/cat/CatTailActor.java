/*
 * Tail-moving script for a walking cat: each think step queues the walk tail animation command
 * with track argument 1, and the spawn chance is 0.9.
 */
package yo.nativeland.village.cat;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand;
import yo.nativeland.village.RandomRepeatActivity;

public final class CatTailActor extends RandomRepeatActivity {
    public CatTailActor() {
        this.setSpawnChance(0.9F);
    }

    @Override
    public void onEnterHook() {
    }

    @Override
    protected void onThinkStep() {
        this.addCommand(new PlayAnimationCommand(1, "walk/tracks/tail", false, false), null);
    }
}
