/*
 * Offers a static shortcut that wraps a millisecond count in a new Duration.
 */
package rs.core.util;

public abstract class DurationFactory {
    public static final Duration ofMillis(long millis) {
        return new Duration(millis);
    }
}
