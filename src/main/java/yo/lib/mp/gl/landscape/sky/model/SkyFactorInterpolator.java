/*
 * Float interpolator keyed -12, 10 and 20: the value falls from 1.5 to 1.25 over 22 units, then to
 * 0.75 over 10.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.interpolator.FloatInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class SkyFactorInterpolator extends FloatInterpolator {
    public SkyFactorInterpolator() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(-12.0F, 1.5F), new InterpolatorPoint(10.0F, 1.25F),
                new InterpolatorPoint(20.0F, 0.75F)});
    }
}
