/*
 * Shows one PumpkinActor in its container while momentEvent.isHourEnabled(1) is true, the context
 * is validated and the season is not "winter". It removes and disposes the actor when any of these
 * stops holding or when the part detaches. isShown keeps adds and removes in step, so they happen
 * only on transitions. The position is scaled by vectorScale, while scale and rotation are
 * randomised per pumpkin.
 */
package yo.lib.mp.gl.landscape.parts.halloween

import kotlin.random.Random
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class PumpkinPart(distance: Float, name: String = "pumpkin", viewId: String? = null) : LandscapePart(name, viewId) {
    private lateinit var pumpkin: PumpkinActor
    var worldX: Float = 100f
    var worldY: Float = 100f
    var scaleJitter = 0f
    var baseScale = 0f
    private var fixedRotation = Float.NaN
    private var isShown = false

    init {
        setDistance(distance)
    }

    private fun addPumpkin() {
        this.pumpkin = PumpkinActor(this.landscapeView)
        this.pumpkin.distanceMeters = distanceMeters
        val zoom = vectorScale
        this.pumpkin.worldX = this.worldX * zoom
        this.pumpkin.worldY = this.worldY * zoom
        // Scale varies by up to ±scaleJitter around baseScale·zoom: with a jitter of 0.1,
        // baseScale 1 and zoom 2, it lands in 1.8..2.2.
        val scale = (1 + scaleJitter * (Random.nextDouble() - 0.5) * 2) * zoom * baseScale
        this.pumpkin.scale = scale.toFloat()
        var rotation = this.fixedRotation
        if (rotation.isNaN()) {
            // Without a fixed rotation, the pumpkin tilts by a random angle of up to ±10 degrees,
            // converted to radians.
            rotation = ((Random.nextDouble() - 0.5) * 10 * 2 * Math.PI / 180).toFloat()
        }
        this.pumpkin.rotation = rotation
        container.addChild(this.pumpkin)
    }

    private fun removePumpkin() {
        // The container may be another season page by now: the pumpkin leaves the one it is on.
        this.pumpkin.removeFromParent()
        this.pumpkin.dispose()
    }

    private fun updateVisibility() {
        val context = this.context
        val seasonId = context.momentEvent.getSeasonId()
        val isNight = context.momentEvent.isHourEnabled(1)
        val isValidated = context.isValidated
        var isShown = isNight && isValidated && seasonId != "winter"
        // Only a change of visibility acts, so removePumpkin never runs before the lateinit
        // pumpkin has been created.
        if (this.isShown == isShown) return
        this.isShown = isShown
        if (isShown) {
            addPumpkin()
        } else {
            removePumpkin()
        }
    }

    override fun doDetach() {
        // Nothing to remove unless a pumpkin is currently shown.
        if (!this.isShown) return;
        this.isShown = false
        removePumpkin()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.dayChanged) return;
        updateVisibility()
    }

    override fun doAttach() {
        updateVisibility()
    }
}
