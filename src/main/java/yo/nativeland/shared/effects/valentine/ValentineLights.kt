/*
 * Switches a valentine decoration between its lit and unlit children on each landscape change
 * event and colors whichever is visible. attach() must find children named "light_on", "light_off"
 * and "glow". Nothing is updated until the first change event after attach.
 */
package yo.nativeland.shared.effects.valentine

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.LandscapeContext

class ValentineLights(private val landscapeContext: LandscapeContext, private val intensity: Float) {
    private val stateListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // A dark sky shows the lit light and glow and hides the unlit one.
            val onState = landscapeContext.sky.isDark
            lightOn.isVisible = onState
            glow.isVisible = onState
            lightOff.isVisible = !onState

            if (onState) {
                // One transform, found with the intensity and the "light" key, is set on both the
                // lit light and the glow.
                val c = lightOn.requestColorTransform()
                landscapeContext.findColorTransform(c, intensity, "light")
                lightOn.setColorTransform(c)
                lightOn.applyColorTransform()
                glow.setColorTransform(c)
                glow.applyColorTransform()
            } else {
                val c = lightOff.requestColorTransform()
                landscapeContext.findColorTransform(c, intensity, "light")
                lightOff.setColorTransform(c)
                lightOff.applyColorTransform()
            }
        }
    }


    lateinit var container: DisplayObjectContainer
    private lateinit var lightOn: DisplayObject
    private lateinit var lightOff: DisplayObject
    private lateinit var glow: DisplayObject

    fun attach(container: DisplayObjectContainer) {
        this.container = container
        lightOn = container.getChildByName("light_on")
        lightOff = container.getChildByName("light_off")
        glow = container.getChildByName("glow")
        landscapeContext.changeEvent.add(stateListener)
    }

    fun detach() {
        landscapeContext.changeEvent.remove(stateListener)
    }

}
