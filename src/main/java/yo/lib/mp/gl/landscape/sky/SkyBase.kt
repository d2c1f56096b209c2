/*
 * Base for sky roots. It owns a SkyModel that is created disabled and is disposed together with
 * the box. The model's change deltas are forwarded to onModelChanged only while the box is active.
 * setActive subscribes on a switch to true and unsubscribes on a switch to false. A repeated value
 * returns early, so the listener is never added twice. layoutChildren gives each LayoutBox child
 * the full width and height.
 */
package yo.lib.mp.gl.landscape.sky

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.display.LayoutBox
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.sky.model.SkyModel

abstract class SkyBase(context: LandscapeContext): LayoutBox() {
    private var active2 = false
    private val landscapeContext = context
    val skyModel = SkyModel(context).apply { enabled = false }
    private val modelListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onModelChanged(value)
        }
    }

    protected abstract fun onModelChanged(e: DeltaEvent)

    override fun setActive(r: Boolean) {
        if (active2 == r) return
        active2 = r
        super.setActive(r)

        if (r) {
            skyModel.changed.addListener(modelListener)
        } else {
            skyModel.changed.removeListener(modelListener)
        }
    }

    /**
     * Reports the flag kept by setActive, not the state held by the superclass.
     */
    override fun isActive() = active2

    protected fun layoutChildren() {
        for (item in children) {
            when (item) {
                is LayoutBox -> {
                    item.setBounds(0f, 0f, getWidth(), getHeight())
                }
            }
        }
    }

    override fun doDispose() {
        super.doDispose()
        skyModel.dispose()
    }
}
