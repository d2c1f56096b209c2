/*
 * Drives nine palm sprites, palm1_mc to palm9_mc, from a dynamic wind model. doStart builds one
 * Palm per sprite. Each wind change event then pushes a fresh force to every physics body and the
 * context wind speed to every leaf sway. Light changes retint all nine sprites, and doPlay
 * switches the physics, sway timers and wind model together.
 */
package yo.nativeland.seaside.village

import java.util.ArrayList
import rs.core.event.EventListener
import rs.lib.mp.gl.physics.PhysicsBody
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel

class VillagePalms() : LandscapePart() {
    companion object

    private val wind = DynamicWindModel()

    /**
     * Empty until doStart and again after onDispose, so doPlay outside that span touches no palms.
     */
    private var palms = arrayOf<Palm>()

    private val windListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            this@VillagePalms.onWindTick()
        }
    }

    private fun onWindTick() {
        updatePalms()
    }

    private fun updatePalms() {
        val n = palms.size
        for (i in 0 until n) {
            val palm = palms[i]
            applyWindForce(palm.physics)
            palm.sway.amplitude = context.windSpeed
        }
    }

    private fun updatePalmSprites() {
        // The transform for distance 200 is written into the stage's colorMultiplier object and
        // then set on each palm.
        val bounds = PixiStage.getCurrent().colorMultiplier
        context.findColorTransform(bounds, 200f)

        val mc = container
        for (i in 1..9) {
            val palmMc = mc.getChildByName("palm${i}_mc")
            DisplayUtils.setColorTransform(palmMc, bounds)
        }
    }

    private fun applyWindForce(physics: PhysicsBody) {
        val wind = wind.speed
        if (wind.isNaN()) {
            return
        }

        // The force is a random factor in [1.5, 1.7) times |speed|^1.2, drawn anew for each palm
        // on each tick. Speed 10 gives about 23.8 to 26.9, and the sign is restored below.
        var force = ((kotlin.random.Random.nextFloat() * 0.2f + 1.5f) *
                Math.pow(Math.abs(wind).toDouble(), 1.2)).toFloat()

        if (wind < 0f) {
            force = -force
        }

        physics.setWind(force)
    }

    override fun onDispose() {
        wind.setContext(null)
        wind.changeEvent.remove(windListener)
        for (palm in palms) {
            palm.dispose()
        }
        palms = arrayOf<Palm>()
        wind.dispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) {
            return
        }
        updatePalmSprites()
    }

    override fun doPlay(value: Boolean) {
        for (palm in palms) {
            palm.physics.setPlay(value)
            palm.sway.setTimerRunning(value)
        }
        wind.setEnabled(value)
    }

    override fun doStart() {
        wind.setContext(context)
        wind.changeEvent.add(windListener)
        // The starting state follows isPlay; later changes arrive through doPlay.
        wind.setEnabled(isPlay)

        val list = ArrayList<Palm>()
        for (i in 1..9) {
            val id = "palm${i}_mc"
            // Throws if any of the nine sprites is missing or is not a container.
            val palm = Palm(container.getChildByNameOrNull(id) as DisplayObjectContainer)
            palm.physics.isPlay = isPlay
            palm.sway.setTimerRunning(isPlay)
            list.add(palm)
        }
        palms = list.toTypedArray()

        updatePalmSprites()
    }
}
