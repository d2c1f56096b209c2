/*
 * Maps an animation's progress t to an eased progress value.
 */
package rs.lib.mp.animator;

public abstract class Interpolator {
    public abstract float getInterpolation(float t);
}
