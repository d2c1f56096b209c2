/*
 * Factory for interpolators; easeInOutSine returns a fresh EaseInOutSine on every call.
 */
package rs.lib.mp.animator;

public final class Easings {
    public static final Easings INSTANCE = new Easings();

    private Easings() {
    }

    public static final Interpolator easeInOutSine() {
        return new EaseInOutSine();
    }
}
