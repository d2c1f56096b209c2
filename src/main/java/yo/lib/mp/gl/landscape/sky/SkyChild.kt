/*
 * Base for the parts inside a sky. Its model and landscape context are getters that read
 * sky.skyModel on every access, so no copy of the model is kept. Like SkyBase, it listens to model
 * deltas only while active, with the same early return on a repeated value. Here super.setActive
 * runs before the local flag is set, and isActive reports the superclass state. onModelChanged
 * does nothing unless a subclass overrides it.
 */
package yo.lib.mp.gl.landscape.sky

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.display.LayoutBox
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.sky.model.SkyModel

abstract class SkyChild(sky: SkyBase): LayoutBox() {
    private var active3 = false
    protected var sky = sky
    val skyModel: SkyModel
        get() = sky.skyModel

    val landscapeContext: LandscapeContext
        get() = skyModel.landscapeContext

    private val modelListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onModelChanged(value)
        }
    }

    protected open fun onModelChanged(e: DeltaEvent) {
    }

    override fun setActive(r: Boolean) {
        if (active3 == r) return
        super.setActive(r)
        active3 = r

        if (r) {
            skyModel.changed.addListener(modelListener)
        } else {
            skyModel.changed.removeListener(modelListener)
        }
    }

    protected fun layoutChildren() {
        for (item in children) {
            when (item) {
                is LayoutBox -> {
                    item.setBounds(0f, 0f, getWidth(), getHeight())
                }
            }
        }
    }

    override fun isActive(): Boolean = super.isActive()
}
