/*
 * Wraps a SensorParallaxController as a Kotlin one-argument function, so that it can receive
 * LandscapeNestEvent values.
 */
package yo.lib.mp.gl.landscape.core;

import kotlin.jvm.functions.Function1;

public final class LandscapeCallback implements Function1<LandscapeNestEvent, kotlin.Unit> {
    public final SensorParallaxController owner;

    public LandscapeCallback(SensorParallaxController owner) {
        this.owner = owner;
    }

    @Override
    public final kotlin.Unit invoke(LandscapeNestEvent value) {
        // Passes the owner as its own first argument along with the event, and returns Unit
        // because the function type requires it.
        owner.onNestEvent(owner, value);
        return kotlin.Unit.INSTANCE;
    }
}
