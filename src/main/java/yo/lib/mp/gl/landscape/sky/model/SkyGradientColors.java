/*
 * Gradient interpolator whose points come from SkyGradientFactory.buildStops, which builds a new
 * table for each instance.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.color.gradient.GradientInterpolator;

public final class SkyGradientColors extends GradientInterpolator {
    public SkyGradientColors() {
        super(SkyGradientFactory.INSTANCE.buildStops());
    }
}
