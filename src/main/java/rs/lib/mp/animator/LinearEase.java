/*
 * Identity easing that returns t unchanged, giving constant-speed progress.
 */
package rs.lib.mp.animator;

public final class LinearEase extends Interpolator {
    @Override
    public float getInterpolation(float t) {
        return t;
    }
}
