/*
 * Twilight color over four keys from -10 to 25. The last two both hold 16777215, so the color
 * stays fixed from key 8 up. Key 5 reuses the color at the ambient curve's key 4.
 */
package yo.lib.mp.gl.landscape.context.light;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class TwilightColorCurve extends ColorInterpolator {
    public TwilightColorCurve() {
        super(new InterpolatorPoint[]{
                new InterpolatorPoint(-10, Integer.valueOf(1519200)),
                new InterpolatorPoint(5, Integer.valueOf(16439769)),
                new InterpolatorPoint(8, Integer.valueOf(16777215)),
                new InterpolatorPoint(25, Integer.valueOf(16777215)),
        });
    }
}
