/*
 * Four public mutable int edges, unchecked, so left may exceed right.
 */
package rs.lib.android.util;

public final class Bounds {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
