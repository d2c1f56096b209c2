/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package yo.lib.util;

public abstract class UtilHolder {
}
