package rs.core.util;

public final class Duration {
    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    /**
     * Integer division truncates: 5,400,000 ms gives 1 hour. getMinutes is a total, not a
     * remainder, so that gives 90.
     */
    public final long getHours() {
        return this.millis / 3600000L;
    }

    public final long getMinutes() {
        return this.millis / 60000L;
    }
}
