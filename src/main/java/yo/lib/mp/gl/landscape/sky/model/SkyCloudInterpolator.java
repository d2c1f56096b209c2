/*
 * Float interpolator keyed 0, 8 and 25: the value rises from 0.37 to 0.5, and the points at 8 and
 * 25 both carry 0.5.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.interpolator.FloatInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class SkyCloudInterpolator extends FloatInterpolator {
    public SkyCloudInterpolator() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(0.0F, 0.37F), new InterpolatorPoint(8.0F, 0.5F),
                new InterpolatorPoint(25.0F, 0.5F)});
    }
}
