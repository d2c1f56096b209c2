/*
 * Draws a hanging lantern that lights up in the dark and swings in the wind through a physics
 * body. The body is made on attach with a random weight and fixed friction. Its wind angle is the
 * negated tilt of the parent house, which must be a House. Light changes arrive through context
 * changes.
 */
package yo.nativeland.oriental.house

import kotlin.random.Random
import rs.core.severe
import rs.lib.mp.gl.physics.PhysicsBody
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class Lantern(path: String) : LandscapePart(path) {
    private lateinit var stick: PhysicsBody

    init {
        add(GroundPart2("body_mc", 400f))
    }

    private fun updateLight() {
        val mc = dob
        if (mc == null) {
            severe("Lantern.updateLight(), mc missing")
            return
        }
        val context = context
        val isLightOn = context.sky.isDark
        val onMc = container.getChildByName("on_mc")
        val offMc = container.getChildByName("off_mc")
        // The lit picture uses the light color transform, and the unlit one gets the plain
        // transform for the same distance.
        if (isLightOn) {
            onMc.isVisible = true
            offMc.isVisible = false
            context.findColorTransform(onMc.requestColorTransform(), 400f, "light")
            onMc.applyColorTransform()
        } else {
            onMc.isVisible = false
            offMc.isVisible = true
            context.findColorTransform(offMc.requestColorTransform(), 400f)
            offMc.applyColorTransform()
        }
    }

    fun updateWind() {
        applyWind()
    }

    private fun applyWind() {
        // The parent must be a House, and the cast fails for any other parent.
        val house = parent as House
        val tilt = house.tilt
        val angle = -tilt
        stick.setWind(angle)
    }

    override fun doAttach() {
        // The weight is 8 times a random factor from 0.7 to 1.0, so it falls between 5.6 and 8.
        stick = PhysicsBody(requireDob())
        // Add some randomness between lantern, not all of them swing equally
        stick.setWeight((Random.nextFloat() * 0.3f + 0.7f) * 8)
        stick.setFriction(0.98f)
        // Copies the current play state so the new body matches it, and later changes come through
        // doPlay.
        stick.isPlay = isPlay
        applyWind()
    }

    override fun doPlay(play: Boolean) {
        stick.isPlay = play
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) return
        updateLight()
    }

    override fun onDispose() {
        // The stick is created in onAttach, so it exists only if the lantern was attached.
        if (::stick.isInitialized) stick.dispose()
    }

    companion object
}
