/*
 * Declares nothing and, being abstract, cannot be instantiated.
 */
package rs.lib.android.util;

public abstract class ViewUtil {
}
