/*
 * Empty abstract class with no members, meant only to be extended.
 */
package yo.lib.widget.utils;

public abstract class WidgetUtilsBase {
}
