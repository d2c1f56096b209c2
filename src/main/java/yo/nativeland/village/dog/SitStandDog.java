/*
 * Sits the dog down while music plays. Entry plays stand-to-sit and queues
 * AllowHeadCommand(false). Each think step either waits and howls, when a music_play event is
 * active, or plays sit-to-stand and finishes the script.
 */
package yo.nativeland.village.dog;

import kotlin.random.RandomKt;
import kotlin.ranges.LongRange;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.lib.mp.gl.landscape.arena.FinishCommand;

public final class SitStandDog extends DogBase {
    public SitStandDog() {
        super("dog");
    }

    @Override
    protected void onThinkStep() {
        if (getEventDispatcher().hasActiveEvent("music_play")) {
            // Kotlin's nextLong with a LongRange is inclusive, so the wait can be exactly 0 or
            // exactly 5000.
            addDelay(RandomKt.nextLong(getRandom(), new LongRange(0L, 5000L)));
            addCommand(new HowlCommand(), null);
        } else {
            // Once the music stops, the stand-up animation is queued before FinishCommand, so the
            // dog stands before the script ends.
            addPlayAnimation("pose_change/sit_to_stand", false, false);
            addCommand(new FinishCommand(), null);
        }
    }

    @Override
    public void onEnterHook() {
        // Entering plays the stand-to-sit change and queues AllowHeadCommand(false).
        addPlayAnimation("pose_change/stand_to_sit", false, false);
        addCommand(new AllowHeadCommand(false), null);
    }
}
