/*
 * Holds six fixed distance limits and returns the same shared array on every call.
 */
package yo.nativeland.village;

public abstract class DistanceLimits {
    private static final float[] distanceLimits = new float[]{1400.0F, 1400.0F, 4000.0F, 4000.0F, 4000.0F, 12000.0F};

    public static final float[] getDistanceLimits() {
        return distanceLimits;
    }
}
