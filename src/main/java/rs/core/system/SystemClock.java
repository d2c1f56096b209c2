/*
 * Offers one shared instance through a private constructor; getTime reads a private static field
 * that the class never assigns after its initial 0.
 */
package rs.core.system;

public final class SystemClock {
    public static final SystemClock instance = new SystemClock();
    private static long time = 0;

    private SystemClock() {
    }

    public final long getTime() {
        return time;
    }

}
