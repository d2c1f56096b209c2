/*
 * Holds two public static string resource id ints that callers may reassign.
 */
package rs.lib.mp;

public abstract class StringResIds {
    public static int titleResId = 2131428186;
    public static int messageResId = 2131428682;
}
