package rs.core;

import kotlin.random.Random;

/**
 * A mutable span of floats from start to end; start may exceed end.
 */
public final class FloatRange {
    private float start;
    private float end;

    public FloatRange(float start, float end) {
        set(start, end);
    }

    public void set(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    public float getMin() {
        return Math.min(start, end);
    }

    public float getMax() {
        return Math.max(start, end);
    }

    public float getMiddle() {
        return (start + end) / 2;
    }

    public float getLength() {
        return end - start;
    }

    /**
     * Whether the two spans share a stretch; spans that only touch at an end do not.
     */
    public boolean overlaps(FloatRange other) {
        return getMin() < other.getMax() && other.getMin() < getMax();
    }

    /**
     * Widens the span by amount in all, half at each end; a negative amount narrows it.
     */
    public void expand(float amount) {
        set(start - amount / 2, end + amount / 2);
    }

    /**
     * Moves both ends by delta.
     */
    public void shiftBy(float delta) {
        set(start + delta, end + delta);
    }

    /**
     * A uniformly random value between start and end.
     */
    public float random() {
        return start + Random.Default.nextFloat() * (end - start);
    }

    public float randomValue() {
        return random();
    }

    public float getRandom() {
        return random();
    }

    public float pick() {
        return random();
    }

    public float randomIn() {
        return random();
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
