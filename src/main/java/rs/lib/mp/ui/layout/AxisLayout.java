/*
 * Lays out a list of display objects in a single line in two passes. The first pass measures each
 * item, sums the main-axis sizes plus gaps and keeps the largest cross-axis size. The second pass
 * places each item, and may stretch it across the row. Subclasses pick the axis through
 * isHorizontal. The setters only store values and never invalidate anything, so the owner must run
 * the layout again after changing them.
 */
package rs.lib.mp.ui.layout;

import java.util.ArrayList;

import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtils;

/**
 * Places the items one after another along one axis, gap apart, inside the padding. Alignment
 * codes: 2 center, 3 end, any other start. The main-axis alignment moves the row within a
 * preferred size larger than its content; the cross-axis one places each item within the row.
 */
public abstract class AxisLayout implements LayoutAlgorithm {
    private float gap;
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;
    private int horizontalAlign;
    private int verticalAlign;
    private boolean stretch;
    /**
     * Applies to width on either axis: the main size of a horizontal layout, the cross size of a
     * vertical one.
     */
    private float minWidth;

    /** When set, each item takes the whole cross size of the row (its height in a row of columns). */
    public boolean getStretch() {
        return stretch;
    }

    public void setStretch(boolean value) {
        stretch = value;
    }

    /** The least width the layout reports; the items are aligned within it. */
    public void setMinWidth(float value) {
        minWidth = value;
    }

    public float getGap() {
        return gap;
    }

    public void setGap(float gap) {
        this.gap = gap;
    }

    public float getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(float value) {
        paddingLeft = value;
    }

    public float getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(float value) {
        paddingRight = value;
    }

    public float getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(float value) {
        paddingTop = value;
    }

    public float getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(float value) {
        paddingBottom = value;
    }

    public void setPadding(float value) {
        paddingLeft = value;
        paddingRight = value;
        paddingTop = value;
        paddingBottom = value;
    }

    public int getHorizontalAlign() {
        return horizontalAlign;
    }

    public void setHorizontalAlign(int value) {
        horizontalAlign = value;
    }

    public int getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(int value) {
        verticalAlign = value;
    }

    /** The share of the free space before an item aligned so. */
    static float alignShare(int align) {
        if (align == 2) return 0.5f;
        if (align == 3) return 1f;
        return 0f;
    }

    /** True when the items run along x. */
    protected abstract boolean isHorizontal();

    @Override
    public LayoutRect layout(ArrayList items, LayoutConstraints constraints, LayoutRect out) {
        boolean h = isHorizontal();
        int n = items.size();
        float[] main = new float[n];
        float[] cross = new float[n];
        float mainSum = 0f;
        float crossMax = 0f;
        for (int i = 0; i < n; i++) {
            DisplayObject item = (DisplayObject) items.get(i);
            // Validated first so that any pending layout of the control has settled its size
            // before it is measured.
            if (item instanceof UiControl) ((UiControl) item).validate();
            float w = DisplayUtils.getWidth(item);
            float ht = DisplayUtils.getHeight(item);
            main[i] = h ? w : ht;
            cross[i] = h ? ht : w;
            mainSum += main[i];
            crossMax = Math.max(crossMax, cross[i]);
        }
        // Gaps fall only between items, so three items with gap 4 add 8; an empty list keeps
        // mainSum at 0.
        if (n > 1) mainSum += gap * (n - 1);
        float mainStart = h ? paddingLeft : paddingTop;
        float mainPadding = mainStart + (h ? paddingRight : paddingBottom);
        float crossStart = h ? paddingTop : paddingLeft;
        float crossPadding = crossStart + (h ? paddingBottom : paddingRight);
        float prefMain = h ? constraints.prefWidth : constraints.prefHeight;
        float prefCross = h ? constraints.prefHeight : constraints.prefWidth;
        // A NaN preference sizes the layout to its content plus padding. Otherwise the preferred
        // size wins even when the content is larger, and the free space below then goes negative.
        float outMain = Float.isNaN(prefMain) ? mainSum + mainPadding : prefMain;
        float outCross = Float.isNaN(prefCross) ? crossMax + crossPadding : prefCross;
        // Raised to minWidth only after the preference or content size is chosen, so the items are
        // aligned within the wider box.
        if (h) outMain = Math.max(outMain, minWidth);
        else outCross = Math.max(outCross, minWidth);
        float crossSpace = outCross - crossPadding;
        // For example, horizontal with 10 padding each side, outMain 200, mainSum 100 and center
        // alignment gives pos = 10 + 80 × 0.5 = 50.
        float pos = mainStart + (outMain - mainPadding - mainSum) * alignShare(h ? horizontalAlign : verticalAlign);
        int crossAlign = h ? verticalAlign : horizontalAlign;
        for (int i = 0; i < n; i++) {
            DisplayObject item = (DisplayObject) items.get(i);
            float c = crossStart + (crossSpace - cross[i]) * alignShare(crossAlign);
            // Stretching overrides the cross alignment: the item starts at the cross padding and
            // is sized to fill crossSpace, keeping its measured main size.
            if (stretch) {
                c = crossStart;
                if (h) DisplayUtils.setSize(item, main[i], crossSpace);
                else DisplayUtils.setSize(item, crossSpace, main[i]);
            }
            if (h) {
                item.setX(pos);
                item.setY(c);
            } else {
                item.setX(c);
                item.setY(pos);
            }
            // Uses the size measured in the first pass, so a stretch above never changes the
            // spacing along the main axis.
            pos += main[i] + gap;
        }
        out.width = h ? outMain : outCross;
        out.height = h ? outCross : outMain;
        return out;
    }
}
