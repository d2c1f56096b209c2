package yo.lib.mp.gl.ui.inspector.classic

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Common base class for all the objects that represent their view on inspector.
 */
abstract class InspectorItem {
    private var _attached = false
    /**
     * Whether the view is created and attached to inspector view.
     */
    val isAttached: Boolean get() = _attached

    /**
     * Set on [attach]
     */
    protected lateinit var inspector: ClassicInspector

    /**
     * Attach item to the given inspector, then calls [build] to create a view,
     * adds the view to [parent] and calls [refresh].
     */
    fun attach(inspector: ClassicInspector, parent: DisplayObjectContainer) {
        // Set before build, since every build reads inspector and the lateinit property throws if
        // read unset.
        this.inspector = inspector
        _attached = true
        build()
        val view = this.view
        // The view is read only after build, because subclasses create it there.
        parent.addChild(view)
        refresh()
    }

    /**
     * Detach the item view from inspector view. [release] is called to clean the view.
     */
    fun detach() {
        // Release runs while the view is still parented. Detach expects a prior attach, since the
        // view must have a parent to be removed.
        release()
        _attached = false
        val view = this.view
        view.requireParent().removeChild(view)
    }

    /**
     * Creates the view, called on attach.
     */
    abstract fun build()

    /**
     * The item view.
     */
    abstract val view: DisplayObject

    /**
     * Cleanup view internals, like remove listeners. The view is not removed here, see [detach].
     */
    abstract fun release()

    /**
     * Refresh view, implementation defined.
     */
    abstract fun refresh()

    /**
     * Update view colors from the inspector color and alpha.
     */
    open fun updateColors() {}
}
