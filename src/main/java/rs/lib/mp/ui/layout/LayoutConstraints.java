/*
 * Mutable sizing data handed to a layout algorithm.
 */
package rs.lib.mp.ui.layout;

/**
 * Contains layout data for a layout algorithm.
 */
public final class LayoutConstraints {
    public float prefWidth;
    public float prefHeight;
    public float maxWidth;
    public float maxHeight;

    public float marginLeft;
    public float marginRight;
    public float marginTop;
    public float marginBottom;

    /**
     * Sets default values.
     */
    
    public LayoutConstraints() {
        // Preferred sizes start as NaN and maximums as positive infinity; the margins keep Java's
        // default of 0.
        this.prefWidth = Float.NaN;
        this.prefHeight = Float.NaN;
        this.maxWidth = Float.POSITIVE_INFINITY;
        this.maxHeight = Float.POSITIVE_INFINITY;
    }
}
