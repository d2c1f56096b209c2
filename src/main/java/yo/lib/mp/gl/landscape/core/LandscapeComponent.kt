/*
 * Base for landscape layout boxes that react to changes of a shared LandscapeContext. The
 * context's change listener is attached only while the box is active, and each change event is
 * passed to the subclass's onContextEvent.
 */
package yo.lib.mp.gl.landscape.core

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.sound.SoundManager
import yo.lib.mp.gl.landscape.context.LandscapeContext

open abstract class LandscapeComponent(landscapeContext: LandscapeContext) : LayoutBox() {
    protected val landscapeContext: LandscapeContext = landscapeContext
    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            this@LandscapeComponent.onContextEvent(value)
        }
    }

    override fun setActive(value: Boolean) {
        // Returning early on an unchanged state keeps the listener from being added twice, or
        // removed when it was never added.
        if (super.isActive() == value) return
        super.setActive(value)
        if (value) {
            landscapeContext.changeEvent.addListener(this.contextListener)
        } else {
            landscapeContext.changeEvent.removeListener(this.contextListener)
        }
    }

    val soundManager: SoundManager
        get() = this.landscapeContext.soundManager

    protected abstract fun onContextEvent(e: DeltaEvent)

    override fun isActive(): Boolean {
        return super.isActive()
    }
}
