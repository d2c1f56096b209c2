/*
 * Converts a boolean to an int, giving 1 for true and 0 for false.
 */
package rs.lib.android.util;

public abstract class BooleanUtil {
    public static final int toInt(boolean value) {
        return value ? 1 : 0;
    }
}
