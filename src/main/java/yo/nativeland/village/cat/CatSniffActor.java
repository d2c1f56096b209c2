package yo.nativeland.village.cat;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.nativeland.village.RandomRepeatActivity;

public final class CatSniffActor extends RandomRepeatActivity {
    public CatSniffActor() {
        // Spawns on almost every chance.
        this.setSpawnChance(0.99F);
    }

    @Override
    protected void setupScene() {
    }

    @Override
    protected void onThinkStep() {
        // Plays the sniff track each think step.
        ArenaScript.playTrack$default(this, "walk/tracks/sniff", false, false, 6, null);
    }
}
