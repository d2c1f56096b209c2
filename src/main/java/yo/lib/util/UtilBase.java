/*
 * Empty abstract class with no members, so it can only be extended.
 */
package yo.lib.util;

public abstract class UtilBase {
}
