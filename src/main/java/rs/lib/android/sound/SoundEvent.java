/*
 * Immutable Event of type "sound" that carries a resource id and a loop count, both fixed when it
 * is constructed.
 */
package rs.lib.android.sound;

import rs.core.event.Event;

public final class SoundEvent extends Event {
    private final int loopCount;
    private final int resourceId;

    public SoundEvent(int resourceId, int loopCount) {
        super("sound");
        this.resourceId = resourceId;
        this.loopCount = loopCount;
    }

    public final int getResourceId() {
        return this.resourceId;
    }

    public final int getLoopCount() {
        return this.loopCount;
    }
}
