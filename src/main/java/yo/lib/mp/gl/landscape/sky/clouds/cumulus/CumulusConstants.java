/*
 * Holds one FloatRange from 2000 to 4500 for cumulus sizes, and every call returns that same
 * object.
 */
package yo.lib.mp.gl.landscape.sky.clouds.cumulus;

import rs.core.FloatRange;

public abstract class CumulusConstants {
    private static final FloatRange sizeRange = new FloatRange(2000.0F, 4500.0F);

    public static final FloatRange getSizeRange() {
        return sizeRange;
    }
}
