/*
 * Float interpolator over a fixed table of four points whose keys rise from 0 to 1 and whose
 * values rise from 0.3 to 1.
 */
package yo.lib.mp.gl.landscape.cover;

import rs.lib.mp.interpolator.FloatInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class CoverInterpolator extends FloatInterpolator {
    public CoverInterpolator() {
        // The largest step in value lies between keys 0.4 and 0.6, where the value goes from 0.45
        // to 0.9.
        super(new InterpolatorPoint[]{new InterpolatorPoint(0.0F, 0.3F), new InterpolatorPoint(0.4F, 0.45F),
                new InterpolatorPoint(0.6F, 0.9F), new InterpolatorPoint(1.0F, 1.0F)});
    }
}
