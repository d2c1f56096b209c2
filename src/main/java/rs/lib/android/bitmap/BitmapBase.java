/*
 * Declares an empty abstract class with no members, so it cannot be instantiated directly.
 */
package rs.lib.android.bitmap;

public abstract class BitmapBase {
}
