/*
 * Daylight color interpolated between two keyed colors at keys 0 and 20; the key-0 color equals
 * the first color of the non-new-core ambient curve.
 */
package yo.lib.mp.gl.landscape.context.light;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class DaylightColorCurve extends ColorInterpolator {
    public DaylightColorCurve() {
        super(new InterpolatorPoint[]{
                new InterpolatorPoint(0, Integer.valueOf(2709655)),
                new InterpolatorPoint(20, Integer.valueOf(2507111)),
        });
    }
}
