package rs.lib.mp.pixi;

/**
 * A display object with a size of its own. Declared in Java so that callers may read the size as
 * a property (width) or through its getter (getWidth()).
 */
public interface Renderable {
    float getWidth();

    void setWidth(float width);

    float getHeight();

    void setHeight(float height);

    void setSize(float width, float height);
}
