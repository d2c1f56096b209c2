/*
 * Tints a house sprite at distance 225 according to whether the cafe room's light is lit: lit uses
 * the "light" transform, unlit uses the base one. doAttach subscribes to the light's change event
 * and paints once. doDetach unsubscribes that same listener object. Context changes repaint only
 * when all or light changed.
 */
package yo.nativeland.town

import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.town.firstLine.CafeHouse

class HouseColorPart(path: String, private val house: CafeHouse) : LandscapePart(path) {
    private val baseCt = ColorUtil.createColorTransform()
    private val lightCt = ColorUtil.createColorTransform()
    private val snowCt = ColorUtil.createColorTransform()

    override fun doInit() {
        setDistance(225f)
    }

    override fun doDetach() {
        // Removes the listener that doAttach added.
        val model = house.cafeRoom.light.changeEvent
        model.removeListener(listener)
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged) {
            refreshHouseColors()
        } else if (delta.lightChanged) {
            applyHouseColors()
        }
    }

    private fun refreshHouseColors() {
        applyHouseColors()
    }

    /**
     * If dob is a container and the part's container has a "snow" child, the snow is tinted too
     * and the target switches to the "body" child. Otherwise the whole dob is tinted.
     */
    private fun applyHouseColors() {
        val light: Boolean = house.cafeRoom.light.lit
        var head = checkNotNull(dob)
        context.findColorTransform(baseCt, 225f)
        context.findColorTransform(lightCt, 225f, "light")

        if (head is DisplayObjectContainer) {
            // we support houses with snow object
            val snow = container.getChildByNameOrNull("snow")
            if (snow != null) {
                if (light) {
                    snow.setColorTransform(lightCt)
                } else {
                    // The snow transform is only looked up while unlit; while lit, the snow shares
                    // the light transform with the body.
                    context.findColorTransform(snowCt, 225f, "snow")
                    snow.setColorTransform(snowCt)
                }
                head = container.getChildByName("body")
            }
        }

        if (light) {
            head.setColorTransform(lightCt)
        } else {
            head.setColorTransform(baseCt)
        }
    }

    override fun doAttach() {
        val model = house.cafeRoom.light.changeEvent
        model.addListener(listener)
        refreshHouseColors()
    }

    private val listener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshHouseColors()
        }

    }
}
