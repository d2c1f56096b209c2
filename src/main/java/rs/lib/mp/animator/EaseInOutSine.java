/*
 * Sine ease-in-out: cos((t+1)π)/2 + 0.5 maps 0 to 0, 0.5 to 0.5 and 1 to 1.
 */
package rs.lib.mp.animator;

public final class EaseInOutSine extends Interpolator {
    @Override
    public float getInterpolation(float t) {
        return ((float) (Math.cos((t + 1) * Math.PI) / 2.0f)) + 0.5f;
    }
}
