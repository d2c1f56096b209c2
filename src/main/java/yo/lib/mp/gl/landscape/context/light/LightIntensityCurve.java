/*
 * Light intensity as a plain Interpolator over six keys from -12 to 10, with values rising at
 * every key from 0.18 to a full 1.0.
 */
package yo.lib.mp.gl.landscape.context.light;

import rs.lib.mp.interpolator.Interpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class LightIntensityCurve extends Interpolator {
    public LightIntensityCurve() {
        super(new InterpolatorPoint[]{
                new InterpolatorPoint(-12, .18f),
                new InterpolatorPoint(-5, 0.20400001f),
                new InterpolatorPoint(-3, .342f),
                new InterpolatorPoint(2, .54f),
                new InterpolatorPoint(5, .9f),
                new InterpolatorPoint(10, 1f),
        });
    }
}
