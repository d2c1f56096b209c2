/*
 * Linearly interpolates between two longs for a fraction; the Object overload accepts any Number
 * and converts it with longValue.
 */
package rs.lib.mp.animator;

public final class LongEvaluator implements Evaluator {
    public Long evaluateLong(float fraction, long startValue, long endValue) {
        // Computed in float and then truncated: from 10 to 20 at 0.25 gives (long)12.5 = 12.
        return Long.valueOf((long) (startValue + (((float) (endValue - startValue)) * fraction)));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return evaluateLong(fraction, ((Number) startValue).longValue(), ((Number) endValue).longValue());
    }
}
