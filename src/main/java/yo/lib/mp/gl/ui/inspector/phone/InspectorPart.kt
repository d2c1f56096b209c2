/*
 * Base for the inspector's parts: attach stores the owning PhoneInspector, runs onInit then
 * onAttach, and only then adds view to the given container, while detach runs onDispose and then
 * takes view out of its parent.
 */
package yo.lib.mp.gl.ui.inspector.phone

import rs.core.service.CrashReporter
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class InspectorPart {
    private var attached = false
    protected lateinit var inspector: PhoneInspector
    val isAttached: Boolean
        get() = attached

    fun attach(inspector: PhoneInspector, parent: DisplayObjectContainer) {
        attached = true
        this.inspector = inspector
        onInit()
        onAttach()
        parent.addChild(view)
    }

    fun detach() {
        onDispose()
        // onDispose runs even for a part never attached; the flag only guards the removal, and a
        // parentless view is reported to CrashReporter instead of throwing.
        if (!attached) return
        attached = false
        val child = view
        val parent = child.parent
        if (parent == null) {
            CrashReporter.setString("this", this.toString())
            CrashReporter.recordException(NullPointerException("parent is null"))
            return
        }
        parent.removeChild(child)
    }

    open fun onInit() {}
    abstract val view: DisplayObject

    abstract fun onDispose()

    open fun onUpdate() {}

    abstract fun onAttach()
}
