package yo.lib.mp.gl.landscape.core;

import kotlin.jvm.functions.Function1;

public final class LandscapeCallback implements Function1 {
    public final SensorParallaxController owner;

    public LandscapeCallback(SensorParallaxController owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object value) {
        owner.onNestEvent(owner, (LandscapeNestEvent) value);
        return kotlin.Unit.INSTANCE;
    }
}
