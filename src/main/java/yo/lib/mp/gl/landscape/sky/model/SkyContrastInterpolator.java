/*
 * Float interpolator keyed -12, 4 and 9: the value eases from 1.25 to 1.15 over 16 units, then
 * falls to 0.5 over 5.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.interpolator.FloatInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class SkyContrastInterpolator extends FloatInterpolator {
    public SkyContrastInterpolator() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(-12.0F, 1.25F), new InterpolatorPoint(4.0F, 1.15F),
                new InterpolatorPoint(9.0F, 0.5F)});
    }
}
