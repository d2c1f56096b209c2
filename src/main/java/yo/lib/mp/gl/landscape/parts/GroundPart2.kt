package yo.lib.mp.gl.landscape.parts

import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A piece of ground at a distance, tinted by the landscape's light and fog for that distance.
 * With useWinter it takes the snow tint in winter.
 */
open class GroundPart2(name: String?, distance: Float) : LandscapePart(name) {
    var useWinter = false

    init {
        setDistance(distance)
    }

    override fun doAttach() {
        applyGroundColor()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.lightChanged || useWinter && delta.dayChanged) applyGroundColor()
    }

    protected open fun applyGroundColor() {
        val dob = dob ?: return
        val type = if (useWinter && context.momentEvent.getSeasonId() == "winter") "snow" else "ground"
        context.findColorTransform(dob.requestColorTransform(), distance, type)
        dob.applyColorTransform()
    }
}
