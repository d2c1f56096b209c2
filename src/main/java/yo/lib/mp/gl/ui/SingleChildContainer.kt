/*
 * Holds at most one UiControl and takes that child's size, or 20 by 20 when empty. The child is
 * positioned at its own pivot values. A size change in the child invalidates the layout unless it
 * happens during this container's doLayout, which prevents layout from retriggering itself.
 */
package yo.lib.mp.gl.ui

import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.ui.UiControl

class SingleChildContainer(element: UiControl?) : UiControl() {

	private var child: UiControl? = null
	private var layingOut: Boolean = false
	private val childChangeListener = object : ObjectEventListener<Event> {
		override fun onEvent(value: Event) {
			// Size changes caused by our own layout pass are ignored
			if (layingOut) {
				return
			}
			invalidateLayout()
		}
	}

	init {
		if (element != null) {
			setChild(element)
		}
	}

	/**
	 * Setting the same child again does nothing. Otherwise the old child is unsubscribed and
	 * removed, and the new one is added and subscribed. Null leaves the container empty.
	 */
	fun setChild(newChild: UiControl?) {
        val oldChild = child
        if (oldChild == newChild) {
            return
        }
        if (oldChild != null) {
			oldChild.sizeChanged.remove(childChangeListener)
            removeChild(oldChild)
		}
		child = newChild
        if (newChild != null) {
            addChild(newChild)
			newChild.sizeChanged.add(childChangeListener)
        }
		invalidateLayout()
	}

	/**
	 * The child is validated first so that its width and height are current; layingOut is set
	 * around the pass so size events from the child during the pass are ignored.
	 */
	override fun doLayout() {
		layingOut = true
		val width: Float
        val height: Float
		val child = child
		if (child != null) {
            child.validateNow()
            width = child.width
            height = child.height
			child.x = child.pivotX
			child.y = child.pivotY
        } else {
            width = 20f
            height = 20f
        }
		applySize(width, height, false)
		layingOut = false
	}
}
