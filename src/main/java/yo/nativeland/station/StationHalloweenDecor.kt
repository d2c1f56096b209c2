/*
 * Shows three pumpkin actors on the landscape while the moment event reports holiday 1 and the
 * context is validated, and removes them otherwise. Both doInit and day or full context changes go
 * through updateDecors, which compares the wanted visibility with decorsVisible. It places or
 * disposes actors only when that visibility flips, so repeated calls add no duplicate pumpkins.
 * Placed actors are kept in decors so that removeDecors and onDispose can dispose every one of
 * them.
 */
package yo.nativeland.station

import java.util.ArrayList
import kotlin.math.PI
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinActor

internal class StationHalloweenDecor : LandscapePart() {
    /**
     * Tracks whether the pumpkins are currently placed; it must change together with the contents
     * of decors.
     */
    private var decorsVisible = false
    private val decors = ArrayList<PumpkinActor>()

    private fun placeDecors() {
        checkNotNull(findSpriteTree())

        // All three pumpkins share one depth. Their screen positions are artwork coordinates times
        // scale, so with scale 0.5 the first pumpkin lands at x 141.725.
        val worldZ = scale * 790f
        var decor = createDecor()
        decor.worldZ = worldZ
        decor.screenX = scale * 283.45f
        decor.setScreenY(scale * 1161.35f)
        // Random tilt between -10 and 10 degrees, in radians
        decor.rotation = (RandomUtils.range(-10f, 10f) * PI / 180).toFloat()
        decor.scale = 0.6f
        addDecor(decor)

        decor = createDecor()
        decor.worldZ = worldZ
        decor.screenX = scale * 712.6f
        decor.setScreenY(scale * 1161.35f)
        decor.rotation = (RandomUtils.range(-10f, 10f) * PI / 180).toFloat()
        decor.scale = 0.9f
        addDecor(decor)

        decor = createDecor()
        decor.worldZ = worldZ
        decor.screenX = scale * 849.25f
        decor.setScreenY(scale * 1135.4f)
        decor.rotation = (RandomUtils.range(-10f, 10f) * PI / 180).toFloat()
        decor.scale = 0.8f
        addDecor(decor)
    }

    private fun addDecor(actor: PumpkinActor) {
        container.addChild(actor)
        // Only actors listed here get disposed later, so an actor added to the container any other
        // way would stay on screen.
        decors.add(actor)
    }

    private fun createDecor(): PumpkinActor {
        val decor = PumpkinActor(view)
        decor.isZOrderUpdateEnabled = true
        return decor
    }

    private fun removeDecors() {
        var i = 0
        val n = decors.size
        while (i < n) {
            val o = decors[i]
            o.dispose()
            i++
        }
        decors.clear()
    }

    private fun updateDecors() {
        val context = landscape.context
        val event = context.momentEvent
        val visible = event.isHoliday(1) && context.isValidated
        // Returning here keeps placeDecors from running twice in a row, which would add a second
        // set of actors.
        if (decorsVisible == visible) {
            return
        }
        decorsVisible = visible
        if (visible) {
            placeDecors()
        } else {
            removeDecors()
        }
    }

    override fun onDispose() {
        // The guard skips disposal when nothing is placed, and clearing the flag first keeps the
        // state consistent with the emptied list.
        if (decorsVisible) {
            decorsVisible = false
            removeDecors()
        }
    }

    override fun doContextChange(delta: ContextDelta) {
        // Only full or day changes trigger a recheck; other deltas leave the decor as it is.
        if (!(delta.allChanged || delta.dayChanged)) {
            return
        }
        updateDecors()
    }

    override fun doInit() {
        updateDecors()
    }
}
