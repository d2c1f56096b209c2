package yo.lib.mp.gl.landscape.core;

import kotlin.jvm.functions.Function1;

public final class LandscapeCallback implements Function1 {
    public final SensorParallaxController owner;

    public LandscapeCallback(SensorParallaxController owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object value) {
        SensorParallaxController owner = this.owner;
        androidx.appcompat.app.G.a(value);
        return SensorParallaxController.onNestEvent(owner, null);
    }
}
