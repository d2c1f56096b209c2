/*
 * Cubic ease-out computing 1 - (1-t)³, so t 0.5 gives 0.875.
 */
package rs.lib.mp.animator;

public final class EaseOutCubic extends Interpolator {
    @Override
    public float getInterpolation(float t) {
        return 1.0f - (float) Math.pow(1.0f - t, 3.0f);
    }
}
