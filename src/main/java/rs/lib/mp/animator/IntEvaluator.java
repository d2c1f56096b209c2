/*
 * Linearly interpolates between two integers for a fraction; the Object overload accepts any
 * Number and converts it with intValue.
 */
package rs.lib.mp.animator;

public final class IntEvaluator implements Evaluator {
    public Integer evaluateInt(float fraction, int startValue, int endValue) {
        // Computed in float and then truncated toward zero: from 1 to 4 at 0.5 gives (int)2.5 = 2.
        return Integer.valueOf((int) (startValue + (((float) (endValue - startValue)) * fraction)));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return evaluateInt(fraction, ((Number) startValue).intValue(), ((Number) endValue).intValue());
    }
}
