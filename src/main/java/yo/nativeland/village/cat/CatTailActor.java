package yo.nativeland.village.cat;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.nativeland.village.RandomRepeatActivity;

public final class CatTailActor extends RandomRepeatActivity {
    public CatTailActor() {
        // Spawns on nine chances in ten.
        this.setSpawnChance(0.9F);
    }

    @Override
    protected void setupScene() {
    }

    @Override
    protected void onThinkStep() {
        // Plays the tail track each think step.
        ArenaScript.playTrack$default(this, "walk/tracks/tail", false, false, 6, null);
    }
}
