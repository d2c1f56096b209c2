/*
 * Base type for search list entries: five public display flags, all false by default, plus a
 * label.
 */
package yo.location.ui.mp.search;

public abstract class SearchItem {
    public boolean removable;
    public boolean pinned;
    public boolean hidden;
    public boolean selectable;
    public boolean highlighted;

    public abstract String getLabel();
}
