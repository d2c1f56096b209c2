/*
 * Float interpolator keyed from -2 to 8: the value rises from 0 to 0.8 by key 1, the points at 1
 * and 4.5 both carry 0.8, and it ends at 1.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.interpolator.FloatInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class SkyHazeInterpolator extends FloatInterpolator {
    public SkyHazeInterpolator() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(-2.0F, 0.0F), new InterpolatorPoint(1.0F, 0.8F),
                new InterpolatorPoint(4.5F, 0.8F), new InterpolatorPoint(8.0F, 1.0F)});
    }
}
