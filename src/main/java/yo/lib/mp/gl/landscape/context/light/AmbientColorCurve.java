/*
 * Ambient light color as a ColorInterpolator over numbered keys, with one of two key sets chosen
 * in the constructor by CoreConfig.newCore.
 */
package yo.lib.mp.gl.landscape.context.light;

import rs.core.CoreConfig;
import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class AmbientColorCurve extends ColorInterpolator {
    public AmbientColorCurve() {
        // Both sets share the points from key 2 up and end white (0xffffff) from 7 to 25. Below
        // key 2, the new-core set holds one color from -12 through 1, while the other passes
        // through three colors from -10 to -3.
        super(CoreConfig.newCore ? new InterpolatorPoint[]{
                new InterpolatorPoint(-12, Integer.valueOf(3956605)),
                new InterpolatorPoint(0, Integer.valueOf(3956605)),
                new InterpolatorPoint(1, Integer.valueOf(3956605)),
                new InterpolatorPoint(2, Integer.valueOf(11303767)),
                new InterpolatorPoint(4, Integer.valueOf(16439769)),
                new InterpolatorPoint(7, Integer.valueOf(0xffffff)),
                new InterpolatorPoint(25, Integer.valueOf(0xffffff)),
        } : new InterpolatorPoint[]{
                new InterpolatorPoint(-10, Integer.valueOf(2709655)),
                new InterpolatorPoint(-5, Integer.valueOf(5651755)),
                new InterpolatorPoint(-3, Integer.valueOf(9529160)),
                new InterpolatorPoint(2, Integer.valueOf(11303767)),
                new InterpolatorPoint(4, Integer.valueOf(16439769)),
                new InterpolatorPoint(7, Integer.valueOf(0xffffff)),
                new InterpolatorPoint(25, Integer.valueOf(0xffffff)),
        });
    }
}
