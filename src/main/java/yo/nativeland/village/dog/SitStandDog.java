package yo.nativeland.village.dog;

import kotlin.random.RandomKt;
import kotlin.ranges.LongRange;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.FinishCommand;

public final class SitStandDog extends DogBase {
    public SitStandDog() {
        super(null, 1, null);
    }

    @Override
    protected void onThinkStep() {
        // With music_play on, the dog waits a random 0 to 5000 ms and howls; otherwise it stands
        // up and the script finishes.
        if (getArenaSettings().getBoolean("music_play")) {
            // The LongRange includes both bounds, so the wait can be exactly 0 or 5000.
            addDelay(RandomKt.nextLong(getRandom(), new LongRange(0L, 5000L)));
            ArenaScript.enqueueCommand$default(this, new HowlCommand(), null, 2, null);
        } else {
            ArenaScript.playAnimation$default(this, "pose_change/sit_to_stand", false, false, 6, null);
            ArenaScript.enqueueCommand$default(this, new FinishCommand(), null, 2, null);
        }
    }

    @Override
    protected void onStop() {
        // Stopping plays the stand-to-sit change and queues AllowHeadCommand(false).
        ArenaScript.playAnimation$default(this, "pose_change/stand_to_sit", false, false, 6, null);
        ArenaScript.enqueueCommand$default(this, new AllowHeadCommand(false), null, 2, null);
    }
}
