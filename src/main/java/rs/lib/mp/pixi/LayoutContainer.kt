package rs.lib.mp.pixi

/** A container with a size of its own, which lays out its children again whenever the size changes. */
abstract class LayoutContainer : DisplayObjectContainer(), Renderable {
    private var w = 0f
    private var h = 0f

    override fun getWidth(): Float = w

    override fun setWidth(width: Float) = setSize(width, h)

    override fun getHeight(): Float = h

    override fun setHeight(height: Float) = setSize(w, height)

    override fun setSize(width: Float, height: Float) {
        if (w == width && h == height) return
        w = width
        h = height
        updateLayout()
    }

    protected abstract fun updateLayout()
}
