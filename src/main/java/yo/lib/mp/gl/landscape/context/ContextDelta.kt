package yo.lib.mp.gl.landscape.context

import yo.core.location.moment.MomentDelta

/**
 * Collects change flags between validations. toString lists each raised flag on its own line,
 * followed by the moment delta when present.
 */
class ContextDelta {
    override fun toString(): String {
        var out = ""
        if (allChanged) {
            out += "\nall"
        }
        if (this.momentDelta != null) {
            out += "\nmomentModelDelta...\n" + this.momentDelta
        }
        if (weatherChanged) {
            out += "\nweather"
        }
        if (airChanged) {
            out += "\nair"
        }
        if (dayChanged) {
            out += "\nday"
        }
        if (lightChanged) {
            out += "\nlight"
        }
        return out
    }

    @JvmField
    var allChanged: Boolean = false

    @JvmField
    var momentDelta: MomentDelta? = null

    /**
     * Sun light changed or fog density changed (to the point that some objects need to refresh their "shade").
     */
    @JvmField
    var lightChanged: Boolean = false
    @JvmField
    var weatherChanged: Boolean = false
    @JvmField
    var airChanged: Boolean = false
    @JvmField
    var dayChanged: Boolean = false

    /**
     * Each instance takes the next value of a counter shared by all deltas.
     */
    private val id = ++deltaCounter

    var isReady: Boolean = false
        private set

    var applied: Boolean = false

    /**
     * Assigned by the context when the delta is dispatched.
     */
    lateinit var context: LandscapeContext

    companion object {
        private var deltaCounter = 0f
    }
}
