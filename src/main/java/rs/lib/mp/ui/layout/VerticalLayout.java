package rs.lib.mp.ui.layout;

/** Places the items top to bottom. */
public class VerticalLayout extends AxisLayout {
    @Override
    protected boolean isHorizontal() {
        return false;
    }
}
