package rs.lib.mp.transition;

import rs.lib.mp.animator.Interpolator;

/**
 * Transition based on (changing) percentage, it does some job when percentage changes.
 * A transition can use an animator.
 */
public abstract class Transition {

    /**
     * Animator used by the transition.
     */
    private Interpolator animator;

    /**
     * Job when percentage changes.
     */
    protected abstract void applyProgress(float progress);

    /**
     * Set change percentages.
     */
    public final void setProgress(float progress) {
        // With an animator, raw progress is first mapped through its interpolation. Without one,
        // it passes through unchanged.
        if (this.animator != null) {
            progress = this.animator.getInterpolation(progress);
            this.applyProgress(progress);
        } else {
            this.applyProgress(progress);
        }
    }
}
