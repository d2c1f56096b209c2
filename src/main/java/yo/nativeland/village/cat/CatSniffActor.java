/*
 * Sniffing script for a walking cat: each think step queues the walk sniff animation command with
 * track argument 1, and the spawn chance is 0.99.
 */
package yo.nativeland.village.cat;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand;
import yo.nativeland.village.RandomRepeatActivity;

public final class CatSniffActor extends RandomRepeatActivity {
    public CatSniffActor() {
        this.setSpawnChance(0.99F);
    }

    @Override
    public void onEnterHook() {
    }

    @Override
    protected void onThinkStep() {
        this.addCommand(new PlayAnimationCommand(1, "walk/tracks/sniff", false, false), null);
    }
}
