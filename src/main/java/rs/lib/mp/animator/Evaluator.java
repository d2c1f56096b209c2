/*
 * Computes a value at an animation fraction between a start and an end value.
 */
package rs.lib.mp.animator;

public interface Evaluator {
    Object evaluate(float fraction, Object startValue, Object endValue);
}
