/*
 * Color interpolator over six ascending keys from -1 to 25; the last three points, at keys 5, 12
 * and 25, carry the same int color, 16777215.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class SkyZenithColor extends ColorInterpolator {
    public SkyZenithColor() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(-1.0F, 16777164), new InterpolatorPoint(2.5F, 16774042),
                new InterpolatorPoint(4.0F, 16775096), new InterpolatorPoint(5.0F, 16777215),
                new InterpolatorPoint(12.0F, 16777215), new InterpolatorPoint(25.0F, 16777215)});
    }
}
