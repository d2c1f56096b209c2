/*
 * Color interpolator with four points at ascending keys -12, -5, 0 and 5, with the colors given as
 * int values.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class SkyGroundColor extends ColorInterpolator {
    public SkyGroundColor() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(-12.0F, 2105376), new InterpolatorPoint(-5.0F, 4210752),
                new InterpolatorPoint(0.0F, 8421504), new InterpolatorPoint(5.0F, 11322326)});
    }
}
