/*
 * Draws one town tree and keeps its tint and an optional pumpkin decoration in step with the
 * landscape context. doAttach picks the drawable parts out of the attached display object, either
 * the whole object or named "body", "snow" and "pot" children, and then runs updateHalloween and
 * applyColor. After that, doContextChange reruns them when the day or the light changes. The
 * decorated flag records whether a PumpkinActor is in the container, which keeps showHalloween and
 * hideHalloween paired.
 */
package yo.nativeland.town

import kotlin.math.PI
import kotlin.random.Random
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinActor

class Tree(name: String?) : LandscapePart(name) {
    private lateinit var body: DisplayObject
    private var pot: DisplayObject? = null
    private var snow: DisplayObject? = null
    private val colorTransform = ColorUtil.createColorTransform()
    private var active = false
    private var decorated = false
    private var halloweenDecor: PumpkinActor? = null

    private fun showHalloween() {
        val myLandscape = getVectorScale()
        val halloweenDecor = PumpkinActor(getLandscapeView())
        // Scale is 0.75 times a factor within 1 ± 0.1: a draw of 0.5 gives exactly 0.75, and the
        // extremes give 0.675 and 0.825.
        halloweenDecor.scale = ((1 + (Random.nextDouble() - 0.5) * 0.1 * 2) * .75).toFloat()
        halloweenDecor.worldX = 0f
        halloweenDecor.worldY = -18 * myLandscape
        // Tilt of up to 10 degrees either way, converted to radians; a draw near 1 gives about
        // 0.175.
        halloweenDecor.rotation = ((Random.nextDouble() - 0.5) * 10 * 2 * PI / 180).toFloat()
        val standardDistance = 225f
        halloweenDecor.distanceMeters = standardDistance
        getContainer().addChild(halloweenDecor)
        this.halloweenDecor = halloweenDecor
        // The tree body stays hidden for as long as the pumpkin replaces it.
        body.isVisible = false
    }

    private fun hideHalloween() {
        // Only reached while decorated is true, so the actor created by showHalloween is expected
        // here.
        val halloweenDecor = this.halloweenDecor ?: throw IllegalStateException("Required value was null.")
        getContainer().removeChild(halloweenDecor)
        halloweenDecor.dispose()
        this.halloweenDecor = null
        body.isVisible = true
    }

    private fun applyColor() {
        val standardDistance = 225f
        getContext().findColorTransform(colorTransform, standardDistance)
        body.setColorTransform(this.colorTransform)
        pot?.setColorTransform(this.colorTransform)

        val snow = this.snow
        if (snow != null) {
            applyColorTransform(snow, standardDistance, "snow")
        }
    }

    private fun updateHalloween() {
        val context = getContext()
        var halloween = context.momentEvent.getSeasonId()

        // Decorates only an active tree with a pot, when isHourEnabled(1) holds, the context is
        // validated and the season id is not "winter".
        var enable = active && pot != null && context.momentEvent.isHourEnabled(1) && context.isValidated && halloween != "winter"

        // Without this early return, showHalloween could add a second actor, or hideHalloween
        // could run with none.
        if (decorated == enable) return

        decorated = enable

        if (enable) {
            showHalloween()
        } else {
            hideHalloween()
        }

    }

    /**
     * Removes the pumpkin on detach so that the next attach starts undecorated and can decorate
     * again.
     */
    override fun doDetach() {
        if (decorated) {
            hideHalloween()
        }
        decorated = false
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.dayChanged) {
            updateHalloween()
        }
        if (delta.allChanged || delta.lightChanged) {
            applyColor()
        }
    }

    /**
     * Only stores the flag; it takes effect at the next updateHalloween, on attach or on a day
     * change.
     */
    override fun setActive(value: Boolean) {
        active = value
    }

    override fun doAttach() {
        // By default the whole attached object is tinted as the body.
        body = dob as DisplayObject
        val container = body as? DisplayObjectContainer
        if (container != null) {
            snow = getContainer().getChildByNameOrNull("snow")
            if (snow != null){
                // snowful tree
                body = getContainer().getChildByName("body")
            }
            val children = getContainer().children
            // Any container with children is treated as a potted tree; pot may still be null,
            // which disables the decoration.
            if (children.size != 0) {
                 // pot tree
                body = getContainer().getChildByName("body")
                pot = getContainer().getChildByNameOrNull("pot")
            }
        }
        updateHalloween()
        applyColor()
    }


}
