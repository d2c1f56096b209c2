/*
 * Float interpolator keyed -1, 0 and 25: the value climbs from 0 to 0.8 within one unit, then
 * slowly to 1 by key 25.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.interpolator.FloatInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class SkySunInterpolator extends FloatInterpolator {
    public SkySunInterpolator() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(-1.0F, 0.0F), new InterpolatorPoint(0.0F, 0.8F),
                new InterpolatorPoint(25.0F, 1.0F)});
    }
}
