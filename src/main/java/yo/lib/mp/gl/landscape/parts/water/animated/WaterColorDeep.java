/*
 * Shared color interpolator with two points, at keys 0 and 20; it holds the same two colors as
 * WaterColorShallow.
 */
package yo.lib.mp.gl.landscape.parts.water.animated;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class WaterColorDeep extends ColorInterpolator {
    /**
     * Created once when the class loads, and the private constructor prevents any other instance.
     */
    public static final WaterColorDeep INSTANCE = new WaterColorDeep();
    private WaterColorDeep() {
        super(new InterpolatorPoint[]{new InterpolatorPoint(0.0F, 32168), new InterpolatorPoint(20.0F, 1712936)});
    }
}
