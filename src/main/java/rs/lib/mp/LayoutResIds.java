/*
 * Holds two public static resource id ints that any code may reassign.
 */
package rs.lib.mp;

public abstract class LayoutResIds {
    public static int layoutResId = 2131624472;
    public static int iconResId = 2131624473;
}
