package rs.lib.mp.ui.layout;

/**
 * Coordinates of the whole layout or item.
 */
public final class LayoutRect {
    public float width;
    public float height;
    /**
     * Offsets of the layout or item; they default to 0.
     */
    public float offsetX;
    public float offsetY;
}
