/*
 * Cubic ease-in that returns t cubed, so t 0.5 gives 0.125.
 */
package rs.lib.mp.animator;

public final class EaseInCubic extends Interpolator {
    @Override
    public float getInterpolation(float t) {
        return (float) Math.pow(t, 3.0f);
    }
}
