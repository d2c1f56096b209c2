package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.color.ColorInterpolator;

public final class SkyGradientColor extends ColorInterpolator {
    public SkyGradientColor() {
        // The points come from GradientConverter, not from a table in this class.
        super(GradientConverter.INSTANCE.buildInterpolatorPoints());
    }
}
