package rs.lib.mp.gl.ui;

/** A skin that shows a pressed look. */
public interface IPressable {
    boolean getPressed();

    void setPressed(boolean pressed);
}
