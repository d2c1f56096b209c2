package rs.lib.mp.ui.layout;

/** Places the items left to right. */
public class HorizontalLayout extends AxisLayout {
    @Override
    protected boolean isHorizontal() {
        return true;
    }
}
