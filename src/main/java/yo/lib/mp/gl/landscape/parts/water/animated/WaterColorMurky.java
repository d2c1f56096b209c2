/*
 * Shared color interpolator with two points, at keys 0 and 20; it starts on the same color as the
 * other water tables but ends on its own.
 */
package yo.lib.mp.gl.landscape.parts.water.animated;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class WaterColorMurky extends ColorInterpolator {
    public static final WaterColorMurky INSTANCE = new WaterColorMurky();
    private WaterColorMurky() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(0.0F, 32168), new InterpolatorPoint(20.0F, 399435)});
    }
}
