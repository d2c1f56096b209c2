/*
 * Declares an empty abstract class with no fields or methods.
 */
package yo.ui.util;

public abstract class ViewUtils {
}
