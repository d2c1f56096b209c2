/*
 * Pairs a time with a float in public mutable fields; toString prints both, as in "time: 5,
 * number=1.5".
 */
package rs.core.time;

public final class TimedNumber {
    public float number;
    public long time;

    public TimedNumber(long time, float number) {
        this.time = time;
        this.number = number;
    }

    @Override
    public String toString() {
        return "time: " + this.time + ", number=" + this.number;
    }
}
